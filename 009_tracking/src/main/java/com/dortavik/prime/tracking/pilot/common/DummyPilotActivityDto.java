/*
 * Pairs one DummyPilotActivity with its SimulatedPilotActivityPlan list as a mutable Lombok bean
 * with getters, setters and toString.
 */
package com.dortavik.prime.tracking.pilot.common;

import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SimulatedPilotActivityPlan;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class DummyPilotActivityDto {
  private DummyPilotActivity dummyPilotActivity;
  private List<SimulatedPilotActivityPlan> simulatedPilotActivityPlans;
}
