/*
 * Bundles reason strings, delete-reason strings and a list of AlertGroupDto entries into one
 * Lombok-built object.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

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
public class AlertReasonAndTeamsDto {

  private List<String> reasons;
  private List<String> deleteReasons;
  private List<AlertGroupDto> groupDetailDtoList;


}
