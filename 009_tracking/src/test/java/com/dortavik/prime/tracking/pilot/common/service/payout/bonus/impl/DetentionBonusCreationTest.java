/*
 * Checks that detention bonus creation for a completed trip still saves a bonus for one vehicle
 * journey when an earlier journey yields no detention type. The trip's activity has two plans at
 * client warehouses, on trackings 100 and 200, and these map to journeys 1000 and 2000. The
 * activity, plan, duty, variable bonus master, warehouse, client check, tracking-to-journey and
 * journey lookups are all stubbed. The first journey starts at a pitstop and the second at the
 * plan's warehouse. The test verifies that the repository receives a LOADING bonus for tracking
 * 200.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import static org.mockito.AdditionalAnswers.returnsFirstArg;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.VariableBonusMaster;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus.DetentionBonusRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.detention.PilotDetentionCalculationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDetentionAllowanceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.VariableBonusMasterService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

/** Detention bonus creation for a finished trip whose plans span several vehicle journeys. */
public class DetentionBonusCreationTest {

  /**
   * Builds a plan that ties a vehicle node tracking id to a client warehouse node. The test pairs
   * tracking 100 with warehouse 50 and tracking 200 with warehouse 60.
   */
  private static PilotActivityPlan planAtCwh(long vntId, long cwhId) {
    PilotActivityPlan plan = new PilotActivityPlan();
    plan.setVehicleNodeTrackingId(vntId);
    plan.setNodeType(NodeType.CLIENT_WAREHOUSE);
    plan.setNodeId(cwhId);
    // Takes the first declared PilotRole constant, so the plan gets a non-null role whatever
    // constants exist; the bonus master stub accepts any role.
    plan.setPilotRole(PilotRole.values()[0]);
    return plan;
  }

  /**
   * Builds a journey with a single node of the given type and id at stop sequence 0. Its client
   * code "C1" matches the stubbed warehouse and the client that isClientValid accepts.
   */
  private static LinehaulTripDto journeyStartingAt(NodeType nodeType, long nodeId) {
    VehicleNodeTrackingDto loading = new VehicleNodeTrackingDto();
    loading.setNodeType(nodeType);
    loading.setNodeId(nodeId);
    loading.setStopSequence(0);
    LinehaulTripDto trip = new LinehaulTripDto();
    trip.setNodeList(Collections.singletonList(loading));
    trip.setClientCode("C1");
    return trip;
  }

  @Test
  public void aJourneyWithoutDetentionDoesNotStopBonusesOfTheNextJourney() {
    DetentionBonusServiceImpl service = new DetentionBonusServiceImpl();
    service.activityService = mock(ActivityService.class);
    service.activityPlanService = mock(ActivityPlanService.class);
    service.dutyService = mock(DutyService.class);
    service.variableBonusMasterService = mock(VariableBonusMasterService.class);
    service.clientWarehouseService = mock(ClientWarehouseService.class);
    service.pilotPayoutDetentionAllowanceService = mock(PilotPayoutDetentionAllowanceService.class);
    service.vehicleInternalService = mock(VehicleInternalService.class);
    service.vehicleTrackingTriggerService = mock(VehicleTrackingTriggerService.class);
    service.pilotDetentionCalculationService = mock(PilotDetentionCalculationService.class);
    service.detentionBonusRepository = mock(DetentionBonusRepository.class);

    PilotTrip pilotTrip = new PilotTrip();
    pilotTrip.setId(1L);
    pilotTrip.setPilotId(7L);
    pilotTrip.setPilotDutyId(9L);
    // The bonus master stub below uses eq(5L), the trip's end node id. A lookup with any other hub
    // id gets Mockito's empty list, and no bonus would be expected then.
    pilotTrip.setEndNodeType(NodeType.PITSTOP);
    pilotTrip.setEndNodeId(5L);
    pilotTrip.setActualCompletionTime(new DateTime(2026, 12, 1, 0, 0));
    PilotActivity activity = new PilotActivity();
    activity.setId(2L);
    // any(List.class) matches whatever list of trip ids the service passes, whatever its element
    // type.
    when(service.activityService.getPilotActivities(any(List.class)))
        .thenReturn(Collections.singletonList(activity));
    when(service.activityPlanService.findAllActivePlanByPilotActivityIdIn(any()))
        .thenReturn(Arrays.asList(planAtCwh(100L, 50L), planAtCwh(200L, 60L)));
    PilotDuty duty = new PilotDuty();
    duty.setDutyState(PilotDutyState.COMPLETED);
    // The duty is looked up by the trip's duty id 9 and is returned in COMPLETED state; any other
    // id gets null.
    when(service.dutyService.findOne(9L)).thenReturn(duty);
    VariableBonusMaster loadingMaster = new VariableBonusMaster();
    // The only active master carries the LOADING type name, which is the detention type the
    // verification below expects.
    loadingMaster.setBonusType(DetentionType.LOADING.name());
    when(service.variableBonusMasterService.getActiveVariableBonusForHubIdPilotRole(
        eq(5L), any(), anyLong())).thenReturn(Collections.singletonList(loadingMaster));
    ClientWarehouse cwh = new ClientWarehouse();
    cwh.setClientCode("C1");
    when(service.clientWarehouseService.getCwhList(any())).thenReturn(Collections.singletonList(cwh));
    // The client check is stubbed only for "C1", the code shared by the warehouse and both
    // journeys; other codes get false.
    when(service.pilotPayoutDetentionAllowanceService.isClientValid("C1")).thenReturn(true);
    // Tracking 100 maps to journey 1000 and tracking 200 to journey 2000, both of type TRIP, and
    // these ids are the keys of the journey lookups below.
    when(service.vehicleInternalService.getVehicleNodeTrackingJourneyIdMappings(any()))
        .thenReturn(Arrays.asList(
            new VehicleNodeTrackingIdJourneyIdDto(100L, 1000L, JourneyType.TRIP),
            new VehicleNodeTrackingIdJourneyIdDto(200L, 2000L, JourneyType.TRIP)));
    // The first journey lists no client warehouse stop, so it yields no detention type.
    when(service.vehicleTrackingTriggerService.lookupTripDtoForTripId(JourneyType.TRIP, 1000L))
        .thenReturn(journeyStartingAt(NodeType.PITSTOP, 99L));
    // Journey 2000 starts at client warehouse 60, the warehouse of the tracking 200 plan, so this
    // is the journey expected to yield the LOADING bonus.
    when(service.vehicleTrackingTriggerService.lookupTripDtoForTripId(JourneyType.TRIP, 2000L))
        .thenReturn(journeyStartingAt(NodeType.CLIENT_WAREHOUSE, 60L));
    // returnsFirstArg makes save hand back the bonus it was given, so any code using the saved
    // entity sees that object instead of null.
    when(service.detentionBonusRepository.save(any(DetentionBonus.class))).then(returnsFirstArg());

    service.createUpdateDetentionBonusForTrip(pilotTrip);

    // With verify's default count, exactly one save must carry a LOADING bonus for tracking 200;
    // saves with other arguments are not counted. Long.valueOf(200L).equals avoids unboxing a null
    // tracking id.
    verify(service.detentionBonusRepository).save(argThat((DetentionBonus b) ->
        DetentionType.LOADING.equals(b.getDetentionType())
            && Long.valueOf(200L).equals(b.getVehicleNodeTrackingId())));
  }
}
