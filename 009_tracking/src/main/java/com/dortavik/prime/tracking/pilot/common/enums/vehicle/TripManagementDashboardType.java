/*
 * Trip management dashboard categories: arriving, departing, placed, planned and closure.
 */
package com.dortavik.prime.tracking.pilot.common.enums.vehicle;

public enum TripManagementDashboardType {

    ARRIVING, DEPARTING, PLACED, PLANNED, CLOSURE

}
