/*
 * Pairs a list of basic pilot info with a list of activity plans through hand-written getters and
 * setters. With only the default constructor, both lists are null until set, and each setter
 * stores the given list itself.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import com.dortavik.prime.tracking.pilot.common.dto.ActivityPlanDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;

import java.util.List;

public class PilotTripDto {
	List<BasicPilotInfoDTO> pilotList;
	List<ActivityPlanDto> activityPlanList;
	
	public List<BasicPilotInfoDTO> getPilotList() {
		return pilotList;
	}
	public List<ActivityPlanDto> getActivityPlanList() {
		return activityPlanList;
	}
	public void setPilotList(List<BasicPilotInfoDTO> pilotList) {
		this.pilotList = pilotList;
	}
	public void setActivityPlanList(List<ActivityPlanDto> activityPlanList) {
		this.activityPlanList = activityPlanList;
	}
	
}
