/*
 * Declares an interface with no methods.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior;

public interface OverSpeedingService {}
