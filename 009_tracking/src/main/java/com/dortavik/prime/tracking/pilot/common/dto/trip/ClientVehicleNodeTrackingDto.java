package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Tracking record for one node of a client vehicle. Every field is an object type, so any of them,
 * including stopSequence and the gate timestamps, may be null.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientVehicleNodeTrackingDto {

    /**
     * Id of the this object stored in db
     */
    private Long id;
    /**
     * Destination node type
     */
    private NodeType nodeType;
    /**
     * Destination node id
     */
    private Long nodeId;
    /**
     * Destination node code
     */
    private String nodeCode;
    /**
     * Stop sequence corresponding to this node
     */
    private Integer stopSequence;
    /**
     * This represents the Estimated Time of Arrival of the given destination
     */
    private DateTime eta;
    /**
     * This represents the Estimated Time of Departure from the given destination
     */
    private DateTime etd;
    /**
     * This represents the in timestamp in gps gate geofence
     */
    private DateTime gpsInTimestamp;
    /**
     * This represents the out timestamp from gps gate geofence
     */
    private DateTime gpsOutTimestamp;
}
