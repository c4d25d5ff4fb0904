package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripRelation;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Pilot-trip relations written by the matching runs, and the pilot details they refer to.
 */
public interface PilotTripRelationService {

  PilotTripRelation findTopByVntIdAndExecutionTimestampAfter(Long vntId,
      DateTime executionTimestamp);

  List<BasicPilotInfoDTO> getBasicPilotInfoDtos(List<Long> pilotIds);
}
