/*
 * Lists the locks a method must hold; they are tried in array order, and the method runs only when
 * all are acquired.
 */
package com.dortavik.prime.tracking.pilot.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Locks {

  Lock[] value() default {};

}
