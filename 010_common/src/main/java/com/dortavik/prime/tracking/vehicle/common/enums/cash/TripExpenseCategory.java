/*
 * Which trip an expense belongs to, or whether it is an emergency.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.cash;

public enum TripExpenseCategory {
    CURRENT_TRIP,
    NEXT_TRIP,
    EMERGENCY;
}
