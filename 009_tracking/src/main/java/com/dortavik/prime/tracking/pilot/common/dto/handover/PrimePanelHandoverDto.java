/*
 * Carries one vehicle asset handover (its ids, sending and receiving users, status and asset
 * items), with Lombok-generated accessors, toString and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PrimePanelHandoverDto {

  /**
   * The all-args constructor takes these fields in declaration order, so reordering them changes
   * its parameters.
   */
  private Long handoverId;
  private Long vehicleNodeTrackingId;
  private UserDto fromUser;
  private UserDto toUser;
  private VehicleAssetHandoverStatus status;
  private List<VehicleAssetDetailsDto> items;

}
