/*
 * Builds a new pilot activity from a tracking list holding one node and checks that the activity
 * still takes that node's id and ETA. The node and a primary pilot are set up by hand and passed
 * straight to the DTO constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import static org.junit.Assert.assertEquals;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

public class PilotActivityDtoTest {

  @Test
  public void singleNodeActivityStillGetsItsAssociatedNode() {
    VehicleNodeTrackingDto node = new VehicleNodeTrackingDto();
    node.setNodeType(NodeType.CLIENT_WAREHOUSE);
    node.setNodeId(50L);
    node.setEta(new DateTime(2026, 3, 1, 10, 0));
    BasicPilotInfoDTO pilot = new BasicPilotInfoDTO();
    pilot.setId(7L);
    pilot.setPilotRole(PilotRole.PRIMARY);

    // A singleton node list is the edge case here: with only one node, the activity must still
    // pick it as its associated node.
    PilotActivity activity = new PilotActivityDto("KA01AB1234", Collections.singletonList(node),
        pilot, 1L, false).getNewPilotActivity();

    assertEquals(Long.valueOf(50L), activity.getAssociatedNodeId());
    // The expected start is the node's ETA, compared as an equal DateTime value.
    assertEquals(new DateTime(2026, 3, 1, 10, 0), activity.getExpectedStartTimestamp());
  }
}
