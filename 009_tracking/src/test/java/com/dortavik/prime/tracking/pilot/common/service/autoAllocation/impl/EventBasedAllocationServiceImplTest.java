/*
 * Checks that allocateVehicleOnDutyReport passes a failed save up as a PrimeException that wraps
 * the original exception. Every collaborator is a mock assigned directly to the service's fields.
 * The stubs lead one tracking at the pilot's home pitstop through lookup, filtering, splitting,
 * sorting and trip building, with the planned activity 31 found for the duty. updateTripPilots
 * then throws, and the test expects that failure at the caller, not swallowed.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.AllocationVehicleService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.PilotAllocationService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class EventBasedAllocationServiceImplTest {

  /**
   * The pilot's planned activity is deleted to make way for the better tracking; when saving the
   * new trip pilots then fails, the duty report's caller gets the failure.
   */
  @Test
  public void failedSaveOfTheNewTripPilotsReachesTheCaller() throws Exception {
    // The home node and the duty's reporting node are the same pitstop 11, which is also the node
    // the tracking lookup below is stubbed for.
    NodeDto home = new NodeDto(11L, NodeType.PITSTOP);
    PilotDuty duty = new PilotDuty();
    duty.setId(21L);
    duty.setPilotId(7L);
    duty.setReportingNodeId(11L);
    duty.setReportingNodeType(NodeType.PITSTOP);
    PilotActivity planned = new PilotActivity();
    planned.setId(31L);
    CustomVehicleNodeTrackingDto tracking = new CustomVehicleNodeTrackingDto();
    // The tracking runs from stop 41 at node 11 to stop 42 at node 12. Stop 41 is also the
    // vehicleNodeTrackingId of the trip DTO stubbed below.
    tracking.setCurrentTrackingDto(VehicleNodeTrackingDto.builder().id(41L).nodeId(11L).nodeType(NodeType.PITSTOP).build());
    tracking.setNextTrackingDto(VehicleNodeTrackingDto.builder().id(42L).nodeId(12L).nodeType(NodeType.PITSTOP).build());
    List<CustomVehicleNodeTrackingDto> trackings = Collections.singletonList(tracking);

    EventBasedAllocationServiceImpl service = new EventBasedAllocationServiceImpl();
    service.pilotPoolCacheService = mock(PilotPoolCacheService.class);
    // The stub answers only get(7, true). Any other arguments get Mockito's default of null.
    when(service.pilotPoolCacheService.get(7L, true)).thenReturn(PilotCacheObject.builder().homeNode(home).build());
    service.primePropertyService = mock(PrimePropertyService.class);
    // The allocation window is zero, and the time bounds passed onward are matched with any(), so
    // their values do not matter here.
    when(service.primePropertyService.getValueOrDefault(PrimePropertyName.AUTO_ALLOCATION_WINDOW_INTERVAL, 0L, Long.class))
        .thenReturn(0L);
    service.activityService = mock(ActivityService.class);
    // Any status list matches, as long as the call names duty 21 and the home node.
    when(service.activityService.findFirstActivityByDutyIdAndStartNodeAndStatus(eq(21L), eq(home), any()))
        .thenReturn(planned);
    service.allocationVehicleService = mock(AllocationVehicleService.class);
    when(service.allocationVehicleService.getTrackingsAtNodeWithETDBetween(any(), any(), eq(11L))).thenReturn(trackings);
    // Filtering returns the list unchanged.
    when(service.allocationVehicleService.filterTheTrackings(eq(trackings), any(), any(), any(), any()))
        .thenReturn(trackings);
    // splitIntoAllocatedAndUnallocated is void, so doAnswer adds the tracking to its second list
    // argument. That is how the tracking reaches the next step.
    doAnswer(inv -> ((List<CustomVehicleNodeTrackingDto>) inv.getArgument(2)).add(tracking))
        .when(service.allocationVehicleService).splitIntoAllocatedAndUnallocated(any(), anyList(), anyList(), any(), any());
    // Sorting returns its input as it is.
    when(service.allocationVehicleService.sortTrackings(anyList())).thenAnswer(inv -> inv.getArgument(0));
    service.pilotAllocationService = mock(PilotAllocationService.class);
    when(service.pilotAllocationService.getPilotManagementDto(any(), any(), any()))
        .thenReturn(PilotManagementTripDto.builder().vehicleNodeTrackingId(41L).build());
    service.doubleDriverService = mock(DoubleDriverService.class);
    service.activityPlanService = mock(ActivityPlanService.class);
    service.vehicleTrackingTriggerService = mock(VehicleTrackingTriggerService.class);
    service.userService = mock(UserService.class);
    User pilot = mock(User.class);
    when(pilot.getId()).thenReturn(7L);
    // User 7 matches the duty's pilot id, and only getId is stubbed on that mock.
    when(service.userService.findById(7L)).thenReturn(pilot);
    service.activityDeletionService = mock(ActivityDeletionService.class);
    // doThrow can use a checked Exception only because updateTripPilots declares one, as Mockito
    // rejects undeclared checked exceptions. This exception is the cause the test expects.
    doThrow(new Exception("pilot activity save failed"))
        .when(service.activityService).updateTripPilots(any(), anyBoolean());

    try {
      service.allocateVehicleOnDutyReport(duty);
      // Reached only if the failure never comes out of allocateVehicleOnDutyReport.
      fail("the old activity is gone and the new allocation was not saved");
    } catch (PrimeException e) {
      // The service wraps the exception, so the message is checked on the cause, not on the
      // PrimeException itself.
      assertEquals("pilot activity save failed", e.getCause().getMessage());
    }
  }
}
