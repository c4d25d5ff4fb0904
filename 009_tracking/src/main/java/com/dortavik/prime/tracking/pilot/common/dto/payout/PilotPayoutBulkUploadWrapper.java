/*
 * Bundles the result of a bulk payout upload: the payout wrappers together with the upload error
 * details, so both can be returned in one object.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotPayoutWrappers", "errorList"})))
public class PilotPayoutBulkUploadWrapper {
    private List<PilotPayoutWrapperDto> pilotPayoutWrappers;
    // Stays null after the no-args constructor until it is set.
    private List<PilotPayoutUploadErrorDetailDto> errorList;
}
