/*
 * Marker annotation with runtime retention, so reflection can detect it.
 */
package com.dortavik.prime.billing.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Auditable {
}
