/*
 * Carries one node event for a vehicle: the node, its type and event type, the event time, the
 * pilot and the data client. Lombok supplies a builder, accessors and both constructors, and
 * Jackson skips unknown JSON fields when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeEventType;
import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotActivityTriggerDto {
    private Long vehicleNodeTrackingId;
    private String vehicleNumber;
    /**
     * Primitive, so it holds 0 rather than null when no value is set, unlike the boxed ids around
     * it.
     */
    private long nodeId;
    private NodeType nodeType;
    private NodeEventType nodeEventType;
    private DateTime eventTimestamp;
    private Long pilotId;
    private String dataClient;
}
