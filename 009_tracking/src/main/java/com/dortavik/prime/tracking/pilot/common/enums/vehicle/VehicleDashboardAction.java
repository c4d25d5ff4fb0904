/*
 * Vehicle dashboard actions; VALIDATE/VALIDATED and ESCALATE/ESCALATED pair each action with its
 * completed form.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum VehicleDashboardAction {
    VALIDATE, VALIDATED, ESCALATED, ESCALATE, ASSIGN_PILOT, RE_ASSIGN_PILOT, CASH, POD, TOOLS, VEHICLE_CHECK, FUEL
}
