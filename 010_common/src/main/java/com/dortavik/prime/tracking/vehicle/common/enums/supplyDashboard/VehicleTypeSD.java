/*
 * Vehicle categories on the supply dashboard: market, owned or leased.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.supplyDashboard;

public enum VehicleTypeSD {
    MARKET,
    OWNED,
    LEASED
}
