package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.SectionWisePilotPreference;

import java.util.List;

/**
 * The pilot priority service, implemented by PilotPriorityServiceImpl.
 */
public interface PilotPriorityService {
  void createNewPreference();
  List<SectionWisePilotPreference> getAllList();
}
