/*
 * Serializable holder pairing a registration_ids string with an arbitrary data payload, exposed as
 * public fields and through accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class Content implements Serializable {
    private static final long serialVersionUID = -1L;
    public String registration_ids;
    public Object data;
}
