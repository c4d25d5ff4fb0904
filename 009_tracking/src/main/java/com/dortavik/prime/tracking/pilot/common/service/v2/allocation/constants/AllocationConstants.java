/*
 * Holds shared allocation timing values in milliseconds, most written as minutes times 60000L so
 * the product is computed as a long, plus a fixed list of pitstop nodes.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.constants;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;

import java.util.Arrays;
import java.util.List;

public class AllocationConstants {
  /**
   * 135 minutes gives 8,100,000 ms.
   */
  public static final Long PILOT_ALLOCATION_WINDOW = 135 * 60000L; //2 hrs 15 min
  public static final Long VEHICLE_ARRIVING_WINDOW_IN_MILLIS =
          30 * 60000L; //30 min

  /**
   * The text says 30 minutes and does not change if the 30-minute constants change.
   */
  public static final String VEHICLE_HOLD_DELETION_REASON = "Activity not started in 30 mins";

  public static final Long DUTY_ACCEPTANCE_TIME_BUFFER_IN_MILLIS =
      60 * 60000L; //60 min
  public static final Long DUTY_REPORT_TIME_BUFFER_IN_MILLIS =
      60 * 60000L; //60 min

  public static final Long PITSTOP_WAIT_BUFFER = 15 * 60000L; // 15 min

  /**
   * Sum of both buffers, 60 + 60 minutes = 7,200,000 ms, so changing either buffer changes it.
   */
  public static final Long REPORT_TIME_IN_MILLIS = DUTY_ACCEPTANCE_TIME_BUFFER_IN_MILLIS + DUTY_REPORT_TIME_BUFFER_IN_MILLIS;

  public static final Long REST_TIME_NODE_IN_MILLIS =
      45 * 60000L; // 45 minutes
  public static final Long NOT_CONFIRMED_NAT_SHIFT =
      120 * 60000L; // 2 hours
  public static final Long NOT_REPORTED_NAT_SHIFT =
      120 * 60000L; // 2 hours

  public static final Long DUTY_SEND_BUFFER_FROM_NAT = 120 * 60000L; // 2 hours

  public static final Long VEHICLE_HOLD_CHECK_BUFFER = 30 * 60000L; // 30 mins

  public static final Long IVR_CALL_BUFFER_FROM_DUTY = 30 * 60000L; // 30 mins
  public static final Long IVR_CALL_BUFFER_FROM_PREVIOUS_CALL = 5 * 60000L; // 5 mins

  /**
   * Arrays.asList returns a fixed-size list, so add or remove throws
   * UnsupportedOperationException, while set would change this static list for every user.
   */
  public static final List<NodeDto> HUBS_FOR_V2 = Arrays
      .asList(new NodeDto(213L, NodeType.PITSTOP),
          new NodeDto(211L, NodeType.PITSTOP));
}
