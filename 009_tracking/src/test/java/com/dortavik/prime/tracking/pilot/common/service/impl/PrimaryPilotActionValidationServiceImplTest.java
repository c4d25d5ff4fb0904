/*
 * Checks that a primary pilot's request to end an activity is refused when the vehicle's latest
 * GPS fix is far from the pitstop named in the request. Mockito's runner builds the service and
 * injects the five mocks. The activity supplies the vehicle number for the location lookup, and
 * the hub supplies the node's coordinates. The call must throw InvalidActionException carrying the
 * location-invalid error code.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Where a primary pilot may end an activity: only near the node it ends at.
 */
@RunWith(MockitoJUnitRunner.class)
public class PrimaryPilotActionValidationServiceImplTest {

  @Mock
  private PrimePropertyService primePropertyService;

  @Mock
  private ChronosService chronosService;

  @Mock
  private ActivityService activityService;

  @Mock
  private HubService hubService;

  @Mock
  private ClientWarehouseService clientWarehouseService;

  @InjectMocks
  private PrimaryPilotActionValidationServiceImpl service;

  @Test
  public void endingAnActivityAtAPitstopHundredsOfKilometresAwayIsRejected() {
    // The property is read with false as its fallback; this stub sets the validation flag to true
    // for the test.
    when(primePropertyService.getBoolean(PrimePropertyName.VALIDATE_PRIMARY_PILOT_ACTION, false)).thenReturn(true);
    PilotActivity activity = new PilotActivity();
    activity.setVehicleNumber("HR55AB1234");
    when(activityService.getById(3L)).thenReturn(activity);
    // the vehicle is in Jaipur
    when(chronosService.getVehicleLocationDetails("HR55AB1234")).thenReturn(ProcessedSensorData.builder()
        .latitude(26.91).longitude(75.79).gpsTimestamp(DateTime.now().minusMinutes(2)).build());
    // the pitstop is in Delhi
    Hub hub = new Hub();
    // These coordinates lie about 1.7 degrees of latitude and 1.4 of longitude from the vehicle,
    // roughly 235 km away.
    hub.setLatitude(28.61);
    hub.setLongitude(77.21);
    when(hubService.findByHubId(5L)).thenReturn(hub);
    User pilot = User.builder().id(9L).isPrimaryPilot(true).build();
    PilotActionRequestDTO request = PilotActionRequestDTO.builder().actionType(PilotDutyActionType.ACTIVITY_END)
        .nodeId(5L).nodeType(NodeType.PITSTOP).activityId(3L).build();

    // fail throws an AssertionError, which the catch below does not match, so an accepted request
    // still fails the test.
    try {
      service.validatePilotActivityAction(PilotDutyActionType.ACTIVITY_END, pilot, new PilotDuty(), request);
      fail("an activity ended far from its pitstop was accepted");
    } catch (InvalidActionException e) {
      assertEquals(ErrorCode.INVALID_ACTION_LOCATION_INVALID, e.errorCode);
    }
  }
}
