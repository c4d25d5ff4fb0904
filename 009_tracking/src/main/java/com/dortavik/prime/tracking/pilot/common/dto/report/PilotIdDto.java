/*
 * Wraps a list of pilot ids in a mutable bean that has empty and all-args constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"pilotIds"})}))
@NoArgsConstructor
@Getter
@Setter
public class PilotIdDto {
  List<Long> pilotIds;
}
