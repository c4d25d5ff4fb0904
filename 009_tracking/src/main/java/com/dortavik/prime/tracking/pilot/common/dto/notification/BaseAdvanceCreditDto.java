/*
 * Holds the pilot name, amount and approved amount shared by the activity and duty advance credit
 * DTOs that extend it. Unknown JSON properties are ignored.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseAdvanceCreditDto {
    private String pilotName;
    private Double amount;
    private Double approvedAmount;
}
