/*
 * Declares reading pilot allocation change log reports for a node given by an id and a type
 * string, and the in times of pilots for a list of pilot ids.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAtNodeDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLogReport;

import java.util.List;

public interface RcaService {

  List<PilotAllocationChangeLogReport> getDetails(Long nodeId, String nodeType);

  List<PilotAtNodeDto> getPilotIdAndInTime(List<Long> pilotId);

}
