/*
 * Holds one vehicle handover between two users, filled by a single constructor: the base class
 * keeps the vehicle and users, and this class adds the handover record's id and status, a ticket
 * list and an item map. Unknown JSON properties are ignored when read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.TicketInfo;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
public class PrimePanelHandOverDto extends BaseHandoverDto {

  private Long handOverId;

  private VehicleAssetHandoverStatus assetHandoverStatus;

  private List<TicketInfo> ticketInfo;

  private Map<String, String> items;

  public PrimePanelHandOverDto(final Long vntId,
                               final UserDto fromUser,
                               final UserDto toUser,
                               final Long actvityId,
                               final String vehicleNumber,
                               final VehicleAssetHandover handoverV2,
                               final List<TicketInfo> ticketInfo,
                               final Map<String, String> items) {
    // The base constructor takes the vehicle number second, so the arguments are reordered here.
    super(vntId, vehicleNumber, fromUser, toUser, actvityId);
    // A null record gives a null id and a null status instead of an exception.
    this.handOverId = handoverV2 != null ? handoverV2.getId() : null;
    this.assetHandoverStatus = handoverV2 == null ? null : handoverV2.getStatus();
    // The list and map are kept as passed, not copied, so later changes by the caller show
    // through.
    this.ticketInfo = ticketInfo;
    this.items = items;
  }
}
