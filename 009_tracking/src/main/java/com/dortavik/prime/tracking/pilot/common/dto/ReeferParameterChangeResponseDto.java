/*
 * Reports, for each requested change, whether the set point and run mode updates succeeded.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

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
public class ReeferParameterChangeResponseDto {
    private Boolean setPointSuccess;
    private Boolean runModeSuccess;
}
