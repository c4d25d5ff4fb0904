/*
 * One lock a method needs: a namespace, a key expression over the call's arguments, and wait and
 * lease seconds, where Long.MIN_VALUE means the aspect's defaults apply.
 */
package com.dortavik.prime.tracking.pilot.common.annotation;

import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Lock {

  LockNamespace ns();

  long timeoutInSeconds() default Long.MIN_VALUE;

  String key();

  long leaseTimeInSeconds() default Long.MIN_VALUE;
}
