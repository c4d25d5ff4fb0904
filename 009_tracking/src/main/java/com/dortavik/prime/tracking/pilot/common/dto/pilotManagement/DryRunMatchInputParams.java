/*
 * Carries the inputs of one dry-run match for a source node: the execution timestamp and attempt
 * id, the away, home and eligible pilot lists, the vehicles eligible for the dry run, and a pilot
 * id to VntId map. Instances come only from the Lombok builder, which leaves any unset field null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
public class DryRunMatchInputParams {

  private NodeDto sourceNode;
  private DateTime executionTimestamp;
  private String attemptId;
  private List<PilotCacheObject> awayPilots;
  private List<PilotCacheObject> homePilots;
  private List<ExtendedTrackingDtoV2> vehiclesEligibleForDryRun;
  private List<PilotCacheObject> pilotsEligibleForDryRun;
  private Map<Long, Long> pilotIdToVntIdTempMatching;

}
