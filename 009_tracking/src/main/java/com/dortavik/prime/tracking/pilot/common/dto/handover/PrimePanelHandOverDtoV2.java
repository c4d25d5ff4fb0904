/*
 * Panel view of one handover: the base handover fields plus the handover's id and status, ticket
 * info and an item map. The only constructor takes the id and status from a VehicleAssetHandoverV2
 * entity when one is given.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.handover.TicketInfo;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandoverV2;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrimePanelHandOverDtoV2 extends BaseHandoverDto{

  private Long handOverId;
  private VehicleAssetHandoverStatus assetHandoverStatus;
  private TicketInfo ticketInfo;
  private Map<String, String> items;
  /**
   * vehicleNumber is the fifth parameter here but the second argument to super. A null handOverV2
   * leaves both handOverId and assetHandoverStatus null. ticketInfo and items keep the same
   * references that were passed in.
   */
  public PrimePanelHandOverDtoV2(Long vntId, UserDto fromUser, UserDto toUser, Long actvityId,
                                 String vehicleNumber, VehicleAssetHandoverV2 handOverV2, TicketInfo ticketInfo, Map<String, String> items){
    super(vntId, vehicleNumber, fromUser, toUser, actvityId);
    this.handOverId = (handOverV2 != null)? handOverV2.getId(): null;
    this.assetHandoverStatus = ( handOverV2 != null)? handOverV2.getStatus(): null;
    this.ticketInfo = ticketInfo;
    this.items = items;
  }
}
