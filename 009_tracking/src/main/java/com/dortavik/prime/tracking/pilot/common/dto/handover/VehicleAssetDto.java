/*
 * Describes one vehicle's handover as JSON: the handover id, vehicle number, status, ticket list
 * and disputed items, ignoring unknown properties when read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.TicketInfo;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Set;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleAssetDto {

    private Long handoverId;

    private String vehicleNumber;

    private VehicleAssetHandoverStatus handoverStatus;

    private List<TicketInfo> ticketInfoList;

    /**
     * A set, so each disputed item name is held once.
     */
    private Set<String> disputedItemList;

}
