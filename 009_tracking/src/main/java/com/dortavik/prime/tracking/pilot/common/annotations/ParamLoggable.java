package com.dortavik.prime.tracking.pilot.common.annotations;

/**
 * Methods carrying this are logged by ParamLogger, without timing.
 */
public @interface ParamLoggable {
}
