/*
 * Runtime marker that makes MethodLogger log a call's arguments, result and duration.
 */
package com.dortavik.prime.tracking.pilot.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Loggable {
}
