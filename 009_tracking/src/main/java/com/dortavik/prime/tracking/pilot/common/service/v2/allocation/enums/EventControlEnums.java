/*
 * Holds on/off switches for the v2 allocation events, each a boolean constant that defaults to
 * true. value() reads a switch from the shared CacheablePrimePropertyService under the
 * EVENT_CONTROL_CONSTANTS group, with the constant's name as key, and booleanValue() casts the
 * result. The nested Spring component sets the service on every constant after injection. Until it
 * has run, value() throws NullPointerException.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.IProperty;

import java.util.EnumSet;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public enum EventControlEnums implements IProperty {
  /**
   * Every entry has a boolean JavaType and a boxed true default. booleanValue() fits them; the
   * other typed accessors would fail their casts on that default.
   */
  DUTY_CREATION_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  DUTY_NOT_ACCEPTED_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  DUTY_NOT_REPORTED_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  IVR_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  LEAVE_END_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  LEAVE_START_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  PILOT_IN_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  VEHICLE_HOLD_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  VEHICLE_ARRIVING_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  VEHICLE_IN_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  EXCESS_DRY_RUN_CREATION_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  REST_COMPLETION_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  PAYOUT_CASHBOOK_DEBIT_CALCULATION_EVENT(TypeFactory.defaultInstance().constructType
      (boolean.class), true),
  PILOT_AUTO_CHECK_IN_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  BEAT_EXTENSION_RECOMMEND_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true),
  TRIP_CONFIRMATION_EVENT(TypeFactory.defaultInstance().constructType(boolean.class), true);


  private final JavaType javaType;
  private final Object defaultValue;

  /**
   * Mutable and shared per constant, because Spring can't inject into enum constants; only the
   * injector below sets it.
   */
  private CacheablePrimePropertyService propertyService;


  <T> EventControlEnums(JavaType javaType, T defaultValue) {
    this.javaType = javaType;
    this.defaultValue = defaultValue;
  }

  @Override
  public PrimePropertyName getBase() {
    // Keeps these switches in their own group, so a name also used in AllocationEnums is looked up
    // under a different group there.
    return PrimePropertyName.EVENT_CONTROL_CONSTANTS;
  }

  @Override
  public DateTime dateTimeValue() {
    return (DateTime) value();
  }

  @Override
  public Integer integerValue() {
    return (Integer) value();
  }

  @Override
  public Long longValue() {
    return (Long) value();
  }

  @Override
  public Boolean booleanValue() {
    // The accessor these constants are meant for; it throws ClassCastException if the service
    // returns a non-Boolean.
    return (Boolean) value();
  }

  @Override
  public String stringValue() {
    return (String) value();
  }

  @Override
  public Double doubleValue() {
    return (Double) value();
  }

  @Override
  public Float floatValue() {
    return (Float) value();
  }

  public Object value() {
    // Nothing is cached here, so every read goes to the service with the group, name(), type and
    // default.
    return propertyService.getValue(getBase(), this.name(), getJavaType(), getDefaultValue());
  }

  public JavaType getJavaType() {
    return this.javaType;
  }

  public Object getDefaultValue() {
    return this.defaultValue;
  }

  public CacheablePrimePropertyService getPropertyService() {
    return propertyService;
  }

  @Component
  public static class CacheablePrimePropertyServiceInjector {

    @Autowired
    private CacheablePrimePropertyService cacheablePrimePropertyService;

    @PostConstruct
    public void postConstruct() {
      // Gives every constant the same service; this has to happen before any event checks its
      // switch.
      for (EventControlEnums enums : EnumSet.allOf(EventControlEnums.class)) {
        enums.propertyService = this.cacheablePrimePropertyService;
      }
    }
  }
}
