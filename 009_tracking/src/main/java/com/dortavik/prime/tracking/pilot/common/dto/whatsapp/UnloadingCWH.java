/*
 * Holds an unloading location's address, city, display name and an untyped poc list.
 */
package com.dortavik.prime.tracking.pilot.common.dto.whatsapp;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public @Getter @Setter class UnloadingCWH {
    private String address;
    private String city;
    private String displayName;
    private List<Object> poc;
}
