/*
 * Carries a handover update: the base fields plus the handover id, its asset status, an item map,
 * handover metadata and the disputed item names.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.handover.VehicleAssetHandoverStatus;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;
import java.util.Set;

/**
 * The generated all-arguments constructor takes only the five fields declared here, not the base
 * class fields.
 */
@Getter
@AllArgsConstructor
@NoArgsConstructor
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateHandoverDto extends BaseHandoverDto {
  private Long handOverId;

  private VehicleAssetHandoverStatus assetHandoverStatus;

  private Map<String, String> items;

  private HandoverMetadata handOverMetadata;

  private Set<String> disputedItemList;
}
