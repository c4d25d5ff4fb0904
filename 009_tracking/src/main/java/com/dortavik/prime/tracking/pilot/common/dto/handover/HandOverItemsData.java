/*
 * Handover item data: a seal number and, for each asset name, the status strings it may take.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HandOverItemsData {
  /**
   * Keyed by asset name; each value lists the statuses that asset may be given.
   */
  private Map<String, List<String>> assetNameToPossibleStatusMap;
  private String sealNumber;
}
