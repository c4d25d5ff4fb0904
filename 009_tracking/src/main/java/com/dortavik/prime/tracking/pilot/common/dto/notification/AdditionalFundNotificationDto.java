/*
 * Carries an additional fund notification: pilot name, vehicle number, location and amount, all as
 * strings. Unknown JSON properties are ignored when it is read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class AdditionalFundNotificationDto {
    private String pilotName;
    private String vehicleNumber;
    private String location;
    private String amount;
}
