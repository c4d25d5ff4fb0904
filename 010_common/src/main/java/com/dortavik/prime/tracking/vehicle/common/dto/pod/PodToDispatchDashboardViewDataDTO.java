/*
 * Groups dashboard detail rows under one pfnId together with their from and source locations.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PodToDispatchDashboardViewDataDTO {
  private List<PodToDispatchDetailsDTO> podToDispatchDetailsDTOs;
  private Long pfnId;
  private String fromLocation;
  private String sourceLocation;
}
