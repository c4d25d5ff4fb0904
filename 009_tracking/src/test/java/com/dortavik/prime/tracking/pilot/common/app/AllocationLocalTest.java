package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.HostPathsColumnsLocalTest.erpPilot;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.activitiesOnVehicle;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.duty;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.hub;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.knownVehicle;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.pilot;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.route;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.tracking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.EventBasedAllocationService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Allocates a pilot on the context AppConfig builds, on a vehicle of this test's own that leaves
 * his home pitstop, runs to a warehouse and on to the next pitstop: auto allocation on his duty
 * report and manual allocation from the panel each give him the activities to the warehouse and
 * on to the next pitstop.
 */
public class AllocationLocalTest extends LocalContextBase {

  private static final long BASE = System.currentTimeMillis() % 1_000_000_000L * 1000;

  /** The vehicle's route from pitstop BASE + n (its tracking BASE + n + 1, leaving at etd) through
   *  a warehouse to the next pitstop, and a regular primary pilot of the first one on duty there. */
  private static long pilotAtPitstopOfVehicle(String vehicleNumber, int n, long etd) {
    long hubId = BASE + n;
    long now = System.currentTimeMillis();
    hub(hubId, 21.00, 86.00);
    hub(hubId + 2, 21.60, 86.00);
    knownVehicle(vehicleNumber);
    route(vehicleNumber, Arrays.asList(
        tracking(hubId + 1, hubId + 10, "TRIP", "PITSTOP", hubId, 1, etd - 1_800_000, etd),
        tracking(hubId + 3, hubId + 10, "TRIP", "CLIENT_WAREHOUSE", hubId + 4, 2, etd + 7_200_000, etd + 10_800_000),
        tracking(hubId + 5, hubId + 10, "TRIP", "PITSTOP", hubId + 2, 3, etd + 18_000_000, etd + 19_000_000)));
    long pilotId = pilot(hubId, true);
    erpPilot(pilotId, now - 400 * 86_400_000L, null);
    duty(pilotId, "IN_PROGRESS", hubId, now - 600_000);
    assertNotNull(context.getBean(PilotPoolCacheService.class).update(pilotId));
    return pilotId;
  }

  @Test
  public void dutyReportAtHomeAllocatesThePilotToTheTrackingLeavingThere() {
    String vehicleNumber = "AA" + BASE;
    long pilotId = pilotAtPitstopOfVehicle(vehicleNumber, 0, System.currentTimeMillis() - 300_000);

    context.getBean(EventBasedAllocationService.class)
        .allocateVehicleOnDutyReport(context.getBean(DutyService.class).getLatestDutyByUserId(pilotId));

    assertEquals(2L, activitiesOnVehicle(pilotId, vehicleNumber));
  }

  @Test
  public void manualAllocationGivesThePilotTheActivitiesToTheNextPitstop() throws Exception {
    String vehicleNumber = "MA" + BASE;
    long etd = System.currentTimeMillis() + 1_200_000;
    long pilotId = pilotAtPitstopOfVehicle(vehicleNumber, 20, etd);
    PilotManagementTripDto trip = PilotManagementTripDto.builder().tripType(JourneyType.TRIP).tripId(BASE + 30)
        .vehicleNumber(vehicleNumber).vehicleNodeTrackingId(BASE + 21).etd(new DateTime(etd))
        .currentLocation("H" + (BASE + 20)).pilots(new ArrayList<>(Collections.singletonList(new BasicPilotInfoDTO(
            context.getBean(UserService.class).findById(pilotId), PilotRole.PRIMARY, true)))).build();

    context.getBean(ActivityService.class).updateTripPilots(trip, false);

    assertEquals(2L, activitiesOnVehicle(pilotId, vehicleNumber));
  }
}
