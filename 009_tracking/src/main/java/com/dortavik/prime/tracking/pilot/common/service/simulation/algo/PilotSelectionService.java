/*
 * Defines pilot selection. One method filters candidate pilot lists into an eligible list for a
 * required-pilot specification. The other checks whether a single pilot is eligible for one
 * tracking.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo;

import com.dortavik.prime.tracking.pilot.common.pojo.EnumReference;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.RequiredPilots;
import com.dortavik.prime.tracking.pilot.common.enums.PilotInEligibleReason;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.SectionWisePilotPreference;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface PilotSelectionService {

  /**
   * The parameter named vehicleNodeTracking is typed RequiredPilots. Two tracking parts can be
   * given, together with section-wise preferences keyed by SectionDto and a boxed useHistory flag.
   */
  List<PilotStateDTO> getEligiblePilots(List<PilotStateDTO> homePilots, List<PilotStateDTO> destinationPilot,
      List<PilotStateDTO> list, RequiredPilots vehicleNodeTracking,
      VehicleNodeTrackingDTO trackingPart1, VehicleNodeTrackingDTO trackingPart2,
      DateTime dateTime, Map<SectionDto, List<SectionWisePilotPreference>> preferenceMap,
      Map<Long, List<DummyPilotActivity>> dummyActivityMap, Boolean useHistory);

  /**
   * Returns a primitive boolean. The EnumReference parameter, typed over PilotInEligibleReason, is
   * passed in beside it. isPilot and considerRoot are primitive flags, while useHistory is boxed
   * and may be null.
   */
  boolean isPilotEligibleForAssignment(VehicleNodeTrackingDTO vehicleNodeTracking,
      PilotStateDTO pilotState,
      DateTime dateTime, boolean isPilot,
      EnumReference<PilotInEligibleReason> pilotInEligibleReasonEnumReference,
      boolean considerRoot, Boolean useHistory);
}
