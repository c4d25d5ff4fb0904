/*
 * Subclasses the shared user context with a copy constructor that hands the source to the parent,
 * and a fixed text form showing no fields.
 */
package com.dortavik.prime.tracking.vehicle.common.context;

import com.dortavik.prime.tracking.pilot.common.context.CommonUserContext;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UserContext extends CommonUserContext {

  public UserContext(final UserContext source) {
    super(source);
  }

  @Override
  public String toString() {
    return "UserContext()";
  }
}
