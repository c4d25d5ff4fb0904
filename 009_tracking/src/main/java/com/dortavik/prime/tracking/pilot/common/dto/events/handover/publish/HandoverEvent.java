/*
 * Carries one handover change as an id, a status string, a vehicle number, pilot and associated
 * ids, and a Joda DateTime timestamp, with Lombok-generated getters, setters and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events.handover.publish;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__({ @ConstructorProperties(
    { "handoverId", "handoverStatus", "vehicleNumber", "pilotId", "associatedVntId", "eventTimestamp" }) }))
public class HandoverEvent
{
    private Long      handoverId;
    private String    handoverStatus;
    private String    vehicleNumber;
    private Long      pilotId;
    private Long      associatedVntId;
    private DateTime  eventTimestamp;
}
