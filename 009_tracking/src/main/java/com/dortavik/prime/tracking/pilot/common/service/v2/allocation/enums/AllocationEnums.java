/*
 * Holds the tunable constants for the v2 allocation code, each with a Jackson JavaType and a
 * built-in default. value() reads a constant's live value from the shared
 * CacheablePrimePropertyService under the AUTO_ALLOCATION_V2_CONSTANTS group, using the constant's
 * name as key. The typed accessors only cast that result. The service is a mutable field on each
 * constant, set once by the nested Spring component after injection. Until that component has run,
 * value() throws NullPointerException.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.IProperty;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public enum AllocationEnums implements IProperty {
  /**
   * Durations are in milliseconds, built as minutes * 60 * 1000L. The long literal makes the
   * default a boxed Long, e.g. 30 * 60 * 1000L = 1,800,000 ms. longValue() can cast that default,
   * but integerValue() would throw ClassCastException.
   */
  VEHICLE_ARRIVING_WINDOW_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 30 * 60 * 1000L),
  VEHICLE_ARRIVING_WINDOW_BOUND_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 120 * 60 * 1000L), // 2 hour
  VEHICLE_HOLD_BUFFER(TypeFactory.defaultInstance().constructType(long.class), 30 * 60 * 1000L),
  DUTY_ACCEPTANCE_TIME_BUFFER_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 10 * 60 * 1000L),
  DUTY_REPORT_TIME_BUFFER_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 60 * 60 * 1000L),
  PITSTOP_WAIT_BUFFER(TypeFactory.defaultInstance().constructType(long.class), 15 * 60 * 1000L),
  REPORT_TIME_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 120 * 60 * 1000L),
  PILOT_IN_EVENT_DELAY_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 5 * 60 * 1000L),
  VEHICLE_ARRIVING_EVENT_DELAY_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 5 * 60 * 1000L),
  BEAT_ARRIVING_EVENT_DELAY_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 15 * 60 * 1000L),
  NOT_CONFIRMED_NAT_SHIFT(TypeFactory.defaultInstance().constructType(long.class), 2 * 60 * 60 * 1000L), //  2 hour
  NOT_REPORTED_PENALTY_BUFFER(TypeFactory.defaultInstance().constructType(long.class), 2 * 60 * 60 * 1000L), //  2 hour
  IVR_CALL_BUFFER_FROM_DUTY(TypeFactory.defaultInstance().constructType(long.class), 30 * 60 * 1000L), // 30 min
  IVR_CALL_BUFFER_FROM_PREVIOUS_CALL(TypeFactory.defaultInstance().constructType(long.class), 60 * 5 * 1000L),//5min
  LEAVE_BUFFER_FOR_DUTY_REPORT(TypeFactory.defaultInstance().constructType(long.class), 12 * 60 * 60 * 1000L), // 12 hour
  PILOT_NAT_BUFFER_WINDOW(TypeFactory.defaultInstance().constructType(long.class), 15 * 60 * 1000L), // 15 minute
  ALLOCATION_REFERENCE_SHIFT(TypeFactory.defaultInstance().constructType(long.class), 30 * 60 * 1000L), // 30 minute
  ALLOCATION_WINDOW(TypeFactory.defaultInstance().constructType(long.class), 135 * 60 * 1000L), // 135 minute
  ALLOCATION_PRIORITY_WINDOW(TypeFactory.defaultInstance().constructType(long.class), 255 * 60 * 1000L), // 255 minute
  ALLOCATION_NEXT_DUTY_WINDOW(TypeFactory.defaultInstance().constructType(long.class), 375 * 60 * 1000L), // 375 minute
  NEXT_DUTY_CREATION_TIME(TypeFactory.defaultInstance().constructType(long.class), 240 * 60 * 1000L),
  /**
   * List entries pass a collection JavaType naming the element type: NodeDto here, Long below.
   * Their default is one empty ArrayList owned by the constant.
   */
  HUBS_FOR_V2(TypeFactory.defaultInstance().constructCollectionType(List.class,
      NodeDto.class), new ArrayList<NodeDto>()),
  MANUAL_ACTION_DISABLED_NODES(TypeFactory.defaultInstance().constructCollectionType(List.class,
      Long.class),new ArrayList<Long>()),
  NEW_PAYMENTS_ENABLED_NODES(TypeFactory.defaultInstance().constructCollectionType(List.class,
      Long.class),new ArrayList<Long>()),
  /**
   * Both the Integer and int declarations get boxed Integer defaults such as 30. Read them with
   * integerValue(), since longValue() would throw ClassCastException on that default.
   */
  AUTO_CHECK_IN_DELTA_MINUTES(TypeFactory.defaultInstance().constructType(Integer.class), 30),
  TEMP_PILOT_REST_HOURS(TypeFactory.defaultInstance().constructType(Integer.class), 12),
  AUTO_ACTIVITY_END_FIRST_ATTEMPT_DELTA_MINUTES(TypeFactory.defaultInstance().constructType(int.class), 15),
  AUTO_ACTIVITY_END_FINAL_ATTEMPT_DELTA_MINUTES(TypeFactory.defaultInstance().constructType(int.class), 30),
  /**
   * 24 * 60 * 60 = 86,400 is still an int before 1000L promotes the product to long, giving
   * 86,400,000 ms with no int overflow.
   */
  DRY_RUN_MAX_PS_WAIT_TIME(TypeFactory.defaultInstance().constructType(long.class), 24 * 60 * 60 * 1000L), // 24 hour
  NEXT_DRY_RUN_CREATION_TIME(TypeFactory.defaultInstance().constructType(long.class), 30 * 60 * 1000L), // 30 minute
  DRY_RUN_AWAY_REPLACEMENT_WINDOW(TypeFactory.defaultInstance().constructType(long.class), 240 * 60 * 1000L), // 4 hour
  DEFAULT_VEHICLE_CAPACITY(TypeFactory.defaultInstance().constructType(int.class), 5),
  DRY_RUN_CREATION_BUFFER(TypeFactory.defaultInstance().constructType(long.class), 30 * 60 * 1000L),
  // 30 minutes
  INDUSTRIAL_CLIENT_WITH_HIGHER_PRIORITY(TypeFactory.defaultInstance().constructCollectionType(List.class,
  Long.class), new ArrayList<Long>()),
  MANUAL_ALLOCATION_BUFFER(TypeFactory.defaultInstance().constructType(long.class), 40 * 60 * 1000L),
  // 40 minute
  AUTO_ACTIVITY_START_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS(TypeFactory.defaultInstance().
      constructType(long.class), 15 * 60 * 1000L), // 15 minute
  HIDE_TENTATIVE_PLAN_ON_PILOT_APP(TypeFactory.defaultInstance().constructType(boolean.class), false),
  BEAT_EXTENSION_RECOMMEND_BUFFER(TypeFactory.defaultInstance().constructType(long.class),
      75 * 60 * 1000L),
  ACTIVE_PILOTS_CHECK_DURATION(TypeFactory.defaultInstance().constructType(int.class), 30),
  ACTIVE_PILOT_DUTY_DIFF(TypeFactory.defaultInstance().constructType(int.class), 2),
  AUTO_ACTIVITY_END_FOR_DRY_RUN_WO_VEHICLE_BUFFER_IN_MILLIS(TypeFactory.defaultInstance().
  constructType(long.class), 3 * 60 * 60 * 1000L); // 3 hour


  /**
   * Passed to the service on every lookup, together with the default.
   */
  private final JavaType javaType;
  private final Object defaultValue;

  /**
   * Not final and not set by the constructor, because enum constants are not Spring beans. The
   * injector below assigns it, and that one value is shared for the life of the application.
   */
  private CacheablePrimePropertyService propertyService;


  <T> AllocationEnums(JavaType javaType, T defaultValue) {
    // The type parameter accepts any default, which is stored as a plain Object, so nothing checks
    // that it matches javaType.
    this.javaType = javaType;
    this.defaultValue = defaultValue;
  }

  @Override
  public PrimePropertyName getBase() {
    // Every constant uses this single group, and name() tells them apart within it.
    return PrimePropertyName.AUTO_ALLOCATION_V2_CONSTANTS;
  }

  @Override
  public DateTime dateTimeValue() {
    // Each typed accessor casts whatever value() returns. If the accessor doesn't match the
    // constant's real type, the caller gets a ClassCastException.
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
    // There is no caching in the enum: each call hands the group, name(), JavaType and default to
    // the service, which decides the result.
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

  /**
   * Exists only to copy the injected service into the enum constants, since they get no injection
   * themselves.
   */
  @Component
  public static class CacheablePrimePropertyServiceInjector {

    @Autowired
    private CacheablePrimePropertyService cacheablePrimePropertyService;

    @PostConstruct
    public void postConstruct() {
      // EnumSet.allOf covers every declared constant, so a newly added entry is wired without
      // further code.
      for (AllocationEnums enums : EnumSet.allOf(AllocationEnums.class)) {
        enums.propertyService = this.cacheablePrimePropertyService;
      }
    }
  }
}
