/*
 * Attribute-free field marker kept at runtime, so any effect comes from code that reads it
 * reflectively.
 */
package com.dortavik.prime.tracking.pilot.common.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NoSpaceString {

}
