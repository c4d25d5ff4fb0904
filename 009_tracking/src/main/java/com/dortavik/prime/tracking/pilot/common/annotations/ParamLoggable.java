/*
 * Runtime marker that makes ParamLogger log a call's arguments and result.
 */
package com.dortavik.prime.tracking.pilot.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParamLoggable {
}
