/*
 * Categories of cash movement, from trip advances to pilot payments.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.cash;

public enum CashCategory {
    TRIP_ADVANCE,
    TRIP_ADVANCE_CANCEL,
    TRIP_CLOSURE,
    FAV_COLLECTION,
    PAID_TO_PILOT
}
