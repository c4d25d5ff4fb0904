/*
 * Requests a change to a vehicle's set point, its run mode, or both for a trip; two flags mark
 * which change is meant.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.ModeOfOperation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString
public class ReeferParameterChangeRequestDto {
    private String vehicleNumber;
    private String tripCode;
    private Boolean isSetPointChanged;
    private Boolean isRunModeChanged;
    /**
     * Primitive int, so it is 0 when unset and never null.
     */
    private int newSetPoint;
    private ModeOfOperation newRunMode;
    private String username;
}
