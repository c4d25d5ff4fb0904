/*
 * Field a search is keyed on: trip code or vehicle number.
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum SearchControl {
    TRIP_CODE,
    VEHICLE_NUMBER
}
