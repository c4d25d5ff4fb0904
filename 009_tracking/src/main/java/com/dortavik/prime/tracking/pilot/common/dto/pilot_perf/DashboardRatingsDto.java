/*
 * Extends the overall ratings with the pilot's identity, filling both from a single JSON object.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.google.gson.JsonObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class DashboardRatingsDto extends OverallRatingsDto{

  /**
   * Each key must exist and hold a non-null value, or getAsString fails; name is read from the
   * pilotName key.
   */
  public DashboardRatingsDto(JsonObject jsonObject) {
    super(jsonObject);
    this.setEmpCode(jsonObject.get("empCode").getAsString());
    this.setHomePs(jsonObject.get("homePs").getAsString());
    this.setName(jsonObject.get("pilotName").getAsString());
    this.setPilotId(jsonObject.get("pilotId").getAsString());
  }

  String name;

  String homePs;

  String pilotId;

  String empCode;

}
