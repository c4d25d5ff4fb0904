/*
 * Carries notification data for one vehicle, keyed by vntId, naming both its accountable pilot and
 * its current pilot; Lombok generates accessors, constructors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.notification;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class AccountablePilotNotificationDto {
    private Long vntId;
    private UserDto accountablePilot;
    private UserDto currentPilot;
    private String vehicleNumber;
}
