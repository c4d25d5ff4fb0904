/*
 * Groups a trip's proof-of-delivery data under an id, trip code and vehicle number, with its
 * documents, per-party mappings and image details.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PodMappingDto {
  private Long id;
  private String tripCode;
  private String vehicleNo;
  /**
   * Trip-level documents, kept apart from each PodMapDto's own document list.
   */
  private List<PodDocumentDTO> podDocumentDTOS;
  private List<PodMapDto> podMapDtos;
  private List<PodImageDetailsDto> podImageDetailsDtos;
}
