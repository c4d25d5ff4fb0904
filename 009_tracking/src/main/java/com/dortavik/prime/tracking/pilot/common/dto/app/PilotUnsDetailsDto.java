/*
 * Holds a pilot's unsCount and unsTime as two nullable integers, set through the constructor or
 * the setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"unsCount", "unsTime"})))
public class PilotUnsDetailsDto {
    private Integer unsCount;
    private Integer unsTime;
}
