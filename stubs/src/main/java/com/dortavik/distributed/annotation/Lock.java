// Stand-in for the maker's distributed library: marks a method to run under the lock of a namespace and a key (a SpEL template over #args) (only the members this project calls).
package com.dortavik.distributed.annotation;

import com.dortavik.distributed.enums.LockNamespace;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Lock {

  LockNamespace ns();

  String key();
}
