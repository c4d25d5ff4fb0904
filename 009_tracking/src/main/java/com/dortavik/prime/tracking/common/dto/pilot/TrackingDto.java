/*
 * Serializable Lombok data class with a builder. One constructor fills it from a
 * VehicleNodeTrackingDto through Spring BeanUtils, and getNodeDto pairs nodeId with nodeType.
 */
package com.dortavik.prime.tracking.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TrackingDto implements Serializable {

    /**
     * A fixed UID keeps previously serialized instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 3424594311109214424L;

    private Long id;
    private Long clientId;
    private String clientCode;
    private JourneyType journeyType;
    private Long journeyId;
    private String vehicleNumber;
    private NodeType nodeType;
    private Long nodeId;
    private NodeDto responsibleNode;
    private Integer stopSequence;
    private DateTime eta;
    private DateTime etd;
    private DateTime actualInTimestamp;
    private DateTime actualOutTimestamp;
    private ClientBusinessType clientBusinessType;
    /**
     * Lombok names this property babyTrip (isBabyTrip/setBabyTrip), so BeanUtils matches it only
     * against a source property with that name.
     */
    private boolean isBabyTrip;
    private VehicleDutyType vehicleDutyType;
    private Boolean tentativePlan;

    /**
     * Derived on each call and kept out of JSON output.
     */
    @JsonIgnore
    public NodeDto getNodeDto() {
        return new NodeDto(this.nodeId, this.nodeType);
    }

    public TrackingDto(VehicleNodeTrackingDto vehicleNodeTrackingDto){
        // Copies only properties with matching names and assignable types; the rest keep their
        // defaults.
        BeanUtils.copyProperties(vehicleNodeTrackingDto, this);
    }
}
