package com.dortavik.prime.tracking.pilot.common.annotations;

/**
 * Methods carrying this are timed and logged by MethodLogger.
 */
public @interface Loggable {
}
