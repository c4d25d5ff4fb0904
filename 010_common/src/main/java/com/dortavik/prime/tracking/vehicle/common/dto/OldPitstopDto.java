package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A pitstop in the old master-data shape; filled by copying the Hub's same-named properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OldPitstopDto {

  private Long id;
  private String code;
  private String name;
  private Double latitude;
  private Double longitude;
  private Boolean isActive;
}
