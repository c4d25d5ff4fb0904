/*
 * Holds an alert recipient's type, id and name; Lombok generates its builder, accessors, both
 * constructors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.AlertUserType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString

public class AlertUserTypeIdDto {

    /**
     * Enum-typed, so only AlertUserType constants or null fit here.
     */
    private AlertUserType userType;
    private String userId;
    private String name;
}
