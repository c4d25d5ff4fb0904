/*
 * Holds one footer entry: a label, a string value and a PilotAppDataType tag; the Lombok all-args
 * constructor takes them in declared field order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class PilotAppPayoutFooterDto {
    private String label;
    private String value;
    private PilotAppDataType dataType;
}
