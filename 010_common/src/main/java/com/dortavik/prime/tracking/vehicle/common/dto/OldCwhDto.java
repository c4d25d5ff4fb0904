package com.dortavik.prime.tracking.vehicle.common.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A client warehouse in the old master-data shape; filled by copying same-named properties.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OldCwhDto {

  private Long id;
  private String code;
  private String clientCode;
  private String address;
  private Double latitude;
  private Double longitude;
  private Long hubId;
  private Boolean isActive;
}
