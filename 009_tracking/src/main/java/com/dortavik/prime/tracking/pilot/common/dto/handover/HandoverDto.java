/*
 * A vehicle asset handover from one user to another, given by user ids, with its
 * VehicleAssetHandoverStatus and the list of asset items handed over.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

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
public class HandoverDto {

  private Long id;
  private Long fromUserId;
  private Long toUserId;
  private VehicleAssetHandoverStatus status;
  private List<VehicleAssetDetailsDto> items;

}
