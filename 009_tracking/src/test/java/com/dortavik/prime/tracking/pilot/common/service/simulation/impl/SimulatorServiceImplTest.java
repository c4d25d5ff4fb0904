/*
 * Tests the simulator service's run by assigning Mockito mocks straight to its package-visible
 * collaborator fields, with no container involved. The first test checks the order of the two
 * writes to the stored hiring state on a lanewise run that has no lane. The second stubs the
 * allocation algorithm so that it fills the run's activity map, then checks the wait and return
 * times the service derives. The third counts the mailed reports. simulator() wires every
 * collaborator a full run uses, and activity() builds activities for pilot 9001, whose home is
 * 501.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.dortavik.aws.commons.service.S3Service;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.EmailService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.VehicleTypeService;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DummyPilotActivitySQLRepository;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.SimulatedPilotActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.SimulatorInternalService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.AllocationAlgoService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.mockito.InOrder;

public class SimulatorServiceImplTest {

  /**
   * A lanewise run without a lane simulates nothing, and sets the stored hiring state back to
   * false so that the next run is not skipped.
   */
  @Test
  public void lanewiseRunWithoutLaneFreesTheHiringStateAgain() throws Exception {
    // Only the property service is set. The test passes only if the run returns before it touches
    // any other collaborator, because every other field stays null.
    PrimePropertyService properties = mock(PrimePropertyService.class);
    SimulatorServiceImpl service = new SimulatorServiceImpl();
    service.primePropertyService = properties;

    // Unlike the other runs, this one passes true after the 1 and a null in the next argument. The
    // run is expected to return null rather than throw.
    assertNull(service.run(SimulationType.ORIGINAL_BALANCED, "7", 30, DateTime.now(), 1, true, null,
        false, null, "", 2024, 3));

    // InOrder requires TRUE to be written before FALSE. A missing write, or the two writes in the
    // opposite order, fails the test.
    InOrder order = inOrder(properties);
    order.verify(properties).setBoolean(PrimePropertyName.PILOT_HIRING_STATE, Boolean.TRUE);
    order.verify(properties).setBoolean(PrimePropertyName.PILOT_HIRING_STATE, Boolean.FALSE);
  }

  /**
   * A pilot of hub 501 starts away at pitstop 702, comes home and goes out again: the home wait
   * and the away wait with its round trip are worked out from the activity before.
   */
  @Test
  public void runGivesWaitAndReturnTimesFromTheActivityBefore() throws Exception {
    SimulatorServiceImpl service = simulator();
    // Midnight is the base, so each activity's offset from day is its clock time on that day.
    DateTime day = new DateTime(2024, 3, 4, 0, 0);
    List<DummyPilotActivity> activities = Arrays.asList(
        activity(702L, day.plusHours(6), day.plusHours(10)),
        activity(501L, day.plusMinutes(750), day.plusHours(16)),
        activity(702L, day.plusHours(18), day.plusHours(22)));
    // The answer fills argument index 9, the map the service hands to the algorithm, with one
    // pilot's activities. The service then reads its results from that same map. There are
    // fourteen any() matchers, one for each parameter, so every call is stubbed.
    doAnswer(call -> {
      call.<Map<Long, List<DummyPilotActivity>>>getArgument(9).put(9001L, activities);
      return null;
    }).when(service.algoService).run(any(), any(), any(), any(), any(), any(), any(), any(), any(),
        any(), any(), any(), any(), any());

    service.run(SimulationType.ORIGINAL_BALANCED, "7", 24, day, 1, false, null, false, null, "",
        2024, 3);

    // The very same list instances are saved. This is why the assertions below can read the times
    // the service wrote onto these objects.
    verify(service.dummyPilotActivitySQLRepository).saveAll(activities);
    // The first activity, away at 702 from 06:00, has no activity before it, so its away wait
    // stays null.
    assertNull(activities.get(0).getAwayPitstopWaitTime());
    // The home activity starts at 12:30 and the away activity before it ended at 10:00, which
    // gives 150 minutes expressed in milliseconds.
    assertEquals(Long.valueOf(150 * 60000L), activities.get(1).getHomeWaitTime());
    // The second away activity starts at 18:00, two hours after the home activity ended at 16:00.
    assertEquals(Long.valueOf(2 * 3600000L), activities.get(2).getAwayPitstopWaitTime());
    // 570 minutes matches the span from the 12:30 start at home to this activity's 22:00 end.
    assertEquals(Long.valueOf(570 * 60000L), activities.get(2).getHomeReturnTime());
  }

  /** The activity report and the plan report of a run are both mailed. */
  @Test
  public void runMailsBothReports() throws Exception {
    SimulatorServiceImpl service = simulator();

    service.run(SimulationType.ORIGINAL_BALANCED, "8", 24, new DateTime(2024, 3, 5, 0, 0), 1,
        false, null, false, null, "", 2024, 3);

    // The algorithm is left unstubbed, so the activity map stays empty. Both reports are still
    // mailed, each with a File attachment.
    verify(service.emailService, times(2)).sendMail(any(), any(), any(), any(File.class));
  }

  /**
   * Every collaborator a full run reaches is set here. The tests sit in the same package, so the
   * package-visible fields can be assigned directly.
   */
  private static SimulatorServiceImpl simulator() {
    SimulatorServiceImpl service = new SimulatorServiceImpl();
    service.primePropertyService = mock(PrimePropertyService.class);
    service.simulatorInternalService = mock(SimulatorInternalService.class);
    service.doubleDriverService = mock(DoubleDriverService.class);
    service.hubService = mock(HubService.class);
    service.clientWarehouseService = mock(ClientWarehouseService.class);
    service.vehicleTypeService = mock(VehicleTypeService.class);
    service.algoService = mock(AllocationAlgoService.class);
    service.dummyPilotActivitySQLRepository = mock(DummyPilotActivitySQLRepository.class);
    service.simulatedPilotActivityPlanService = mock(SimulatedPilotActivityPlanService.class);
    service.s3Service = mock(S3Service.class);
    service.emailService = mock(EmailService.class);
    return service;
  }

  /**
   * Every activity belongs to pilot 9001 with home 501, so a start node of 501 marks a home
   * activity and 702 marks an away one.
   */
  private static DummyPilotActivity activity(Long startNodeId, DateTime start, DateTime end) {
    DummyPilotActivity activity = new DummyPilotActivity();
    activity.setPilotId(9001L);
    activity.setHomeId(501L);
    activity.setStartNodeId(startNodeId);
    activity.setStartTime(start);
    activity.setEndTime(end);
    return activity;
  }
}
