/*
 * Response payload holding separate loading and unloading info, each with a chargeable flag and a
 * list of contract documents.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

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
public class PilotAppInfoResponseDTO {

    private PilotAppInfoDTO loadingInfo;
    private PilotAppInfoDTO unloadingInfo;

    @Data
    public static class PilotAppInfoDTO {
        private boolean loadingUnloadingChargeable;
        private List<ContractDocumentDTO> contractDocumentDTO;
    }

}
