/*
 * Three tracking states for tarpaulins: open, partially closed, or closed.
 */
package com.dortavik.prime.tracking.vehicle.common.enums.tarpaulin;

public enum TarpaulinTrackingStatus {
	OPEN,
	PARTIAL_CLOSED,
	CLOSED
}
