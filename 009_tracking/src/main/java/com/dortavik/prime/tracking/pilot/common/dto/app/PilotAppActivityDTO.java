/*
 * Assembles what the pilot app shows for one activity: its type, vehicle, commodity, timing and
 * status, the ordered location plan, the available actions, the pilots on the trip and any vehicle
 * handover. Lombok generates plain accessors, except for the vehicle type setter, which normalizes
 * one value.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class PilotAppActivityDTO {

    private Long id;

    private ActivityType type;

    private PilotRole pilotRole;

    private Boolean drivingPilot = Boolean.FALSE;

    private String vehicleNumber;

    private String vehicleType;

    private String displayVehicleType;

    private CommodityNature commodityNature;

    private Double fuel;

    private Long allowedUnsInMillis;

    private Long fuelPumpWaitingTimeInMillis;

    private DateTime targetReachingTime;

    private String comments;

    private DateTime expectedStartTime;

    private DateTime expectedCompletionTime;

    private ActivityStatus status;

    private boolean waitAtCwh = false;

    private List<PilotAppActivityPlanDTO> plan;

    /**
     * The element type is raw, so each action's payload type is not checked at compile time.
     */
    private List<PilotAppActionDTO> actions;

    private List<TripPilotDTO> pilots;

    private Long handoverId = null;

    private VehicleAssetHandoverStatus handoverStatus;

    private TripPilotDTO handoverPilot;

    private boolean actionBlock;

    /**
     * Maps TYPE_32_SINGLE_AXLE to TYPE_32, so a vehicle set as TYPE_32_SINGLE_AXLE reads back as
     * TYPE_32; any other value, including null, is stored unchanged, and the constant-first equals
     * avoids a null dereference.
     */
    public void setVehicleType(String vehicleType) {
        if("TYPE_32_SINGLE_AXLE".equals(vehicleType))
            this.vehicleType = "TYPE_32";
        else
            this.vehicleType = vehicleType;
    }
}
