/*
 * Describes one action the pilot app can offer for a duty, tying an action type to its location,
 * journey, proof-of-delivery type, QR check and e-way bill details, with an action-specific
 * payload of type T. Instances come from the builder, from the no-arg constructor plus setters, or
 * from the all-field constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "actionType",
        "isActive",
        "sequence",
        "isMandatory",
        "qrCheck",
        "qrString",
        "locationId",
        "locationType",
        "vehicleNodeTrackingId",
        "journeyId",
        "podType",
        "detentionEstimateSubmissionCount",
        "destinationCWH",
        "ewayBillDetails",
        "actionData"
})))
public class PilotAppActionDTO<T> {

    private PilotDutyActionType actionType;

    // These initializers take effect only through the no-arg constructor; the builder and the
    // all-field constructor set every field from their inputs, so a built object has isActive
    // false unless it is set explicitly.
    private boolean isActive = true;

    private int sequence;

    private boolean isMandatory = false;

    private boolean qrCheck = false;

    private String qrString;

    private Long locationId;

    private NodeType locationType;

    private Long vehicleNodeTrackingId;

    private Long journeyId;

    private PilotAppPodType podType;

    private Integer detentionEstimateSubmissionCount;

    private String destinationCWH;

    private PilotEwayBillDetails ewayBillDetails;

    private T actionData;

}
