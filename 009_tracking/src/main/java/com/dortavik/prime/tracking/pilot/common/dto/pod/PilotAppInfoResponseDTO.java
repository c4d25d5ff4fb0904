/*
 * Groups document requirements for loading, unloading and touching. Each of the three slots holds
 * its own chargeable flag and document list, and unknown JSON fields are ignored.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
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
public class PilotAppInfoResponseDTO {

  private PilotAppInfoDTO loadingInfo;
  private PilotAppInfoDTO unloadingInfo;
  private PilotAppInfoDTO touchingInfo;


  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class PilotAppInfoDTO {

    /**
     * Primitive, so a missing value reads as false, never null.
     */
    private boolean loadingUnloadingChargeable;
    private List<ContractDocumentDTO> contractDocumentDTO;
  }
}
