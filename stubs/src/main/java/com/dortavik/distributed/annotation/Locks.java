// Stand-in for the maker's distributed library: marks a method to run under several locks (only the members this project calls).
package com.dortavik.distributed.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Locks {

  Lock[] value();
}
