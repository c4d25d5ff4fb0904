/*
 * Holds one labelled value for display in the pilot app, with a data type that tells how to treat
 * the value.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
        "label",
        "value",
        "dataType"
})))
public class PilotAppBlockDto {

    // Leaves label null for blocks that show only a value; there is no no-arg constructor, so
    // every instance gets its value and type at construction.
    public PilotAppBlockDto(String value, PilotAppDataType dataType) {
        this.value = value;
        this.dataType = dataType;
    }

    private String label;
    private String value;
    private PilotAppDataType dataType;

}
