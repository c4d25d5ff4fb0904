/*
 * Lists, as uppercase text, the six reasons a pilot activity plan can be flagged, from too few
 * activities to an ETD outside the allocation window.
 */
package com.dortavik.prime.tracking.pilot.common.validation;

public class ActivityViolationReasons {

  public static String[] activityViolationReasons = {"ACTIVITY PLAN SIZE LESS THAN REQUIRED MINIMUM",
      "CANNOT ALLOW MORE THAN ONE PLANNED ACTIVITY FOR SAME PILOT FROM SAME HUB",
      "PILOT IS ON LEAVE DURING REPORT TIME", "REST PILOT ALLOCATED BEFORE 8 HOURS",
      "MULTIPLE ACTIVITIES FOR SAME PILOT AND VNT", "ETD NOT IN ALLOCATION WINDOW"};

}
