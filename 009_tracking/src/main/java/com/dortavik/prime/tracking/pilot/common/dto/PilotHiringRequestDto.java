/*
 * Parameters for a pilot hiring simulation run: type, run id, slot interval, start date and day
 * count, lane settings, starving flag, recipients, comments, and year and month.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Setter
@Getter
public class PilotHiringRequestDto {

  SimulationType simulationType;
  String runId;
  Integer slotInterval;
  DateTime startDate;
  Integer days;
  /**
   * Starts false; every other field starts null.
   */
  boolean laneWise = false;
  Integer laneId;
  Boolean starving;
  List<String> sendTo;
  String comments;
  Integer year;
  Integer month;
}
