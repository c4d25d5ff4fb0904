package com.dortavik.prime.tracking.pilot.common.enums;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import javax.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Leave and unavailability settings, read under LEAVE_CONSTANTS by constant name (JSON values).
 * The defaults apply while a key is not configured; no caller states them, they are plain values
 * chosen when the enum was rebuilt: monthly windows from the 1st, 12-hour slots, leave of 12 to 96
 * hours, at most 4 days a month, 10% of pilots away at most.
 */
public enum LeaveConstants {
  /** Day of month on which a leave window starts. */
  LEAVE_WINDOW_START_DATE(type(Integer.class), 1),
  /** Hub ids with their own unavailability limits. */
  LEAVE_UNAVAILABILITY_HUBS(setOf(Long.class), new HashSet<Long>()),
  /** Leave lengths in hours offered in those hubs. */
  LEAVE_UNAVAILABILITY_SLOT_LENGTHS(listOf(Integer.class), Arrays.asList(12, 24, 48)),
  /** Leave lengths in hours offered elsewhere. */
  LEAVE_SLOT_LENGTHS(listOf(Integer.class), Arrays.asList(12, 24, 48)),
  LEAVE_WITHDRAW_WINDOW_IN_MILLIS(type(Long.class), 60 * 60 * 1000L),
  LEAVE_MAX_DAYS_ALLOWED(type(Integer.class), 4),
  /** Hours either side of a leave start in which an accepted duty blocks the leave. */
  LEAVE_AFTER_ACCEPTED_DUTY_REPORTING_TIME(type(Integer.class), 6),
  LEAVE_SLOT_HOURS(type(Integer.class), 12),
  LEAVE_MAX_HOURS_ALLOWED(type(Integer.class), 96),
  LEAVE_UNAVAILABILITY_MAX_HOURS_ALLOWED(type(Integer.class), 96),
  LEAVE_MIN_HOURS_ALLOWED(type(Integer.class), 12),
  APPROVAL_WINDOW_DURATION_IN_MILLIS(type(Long.class), 24 * 60 * 60 * 1000L),
  HISTORICAL_STAT_WEEK_COUNT(type(Integer.class), 4),
  MINIMUM_UNAVAILABILITY_IN_PERCENTAGE(type(Double.class), 0.0),
  MAX_UNAVAILABILITY_IN_PERCENTAGE(type(Double.class), 10.0),
  MINIMUM_UNAVAILABILITY_IN_PERCENTAGE_HUBS(type(Double.class), 0.0),
  MAX_UNAVAILABILITY_IN_PERCENTAGE_FOR_HUBS(type(Double.class), 10.0),
  LEAVE_UNAVAILABILITY_MAX_DAYS_ALLOWED(type(Integer.class), 4),
  APPROVAL_SLOT_DURATION_IN_MILLIS(type(Long.class), 12 * 60 * 60 * 1000L),
  /** Hub ids left out of smart leave approval. */
  SMART_APPROVAL_IGNORED_HUBS(setOf(Long.class), new HashSet<Long>()),
  COVID_LEAVE_DURATION_DAYS(type(Integer.class), 14);

  private final JavaType javaType;
  private final Object defaultValue;

  /** Set by CacheablePrimePropertyServiceInjector when Spring starts. */
  private CacheablePrimePropertyService propertyService;

  LeaveConstants(JavaType javaType, Object defaultValue) {
    this.javaType = javaType;
    this.defaultValue = defaultValue;
  }

  private static JavaType type(Class<?> clazz) {
    return TypeFactory.defaultInstance().constructType(clazz);
  }

  private static JavaType setOf(Class<?> clazz) {
    return TypeFactory.defaultInstance().constructCollectionType(HashSet.class, clazz);
  }

  private static JavaType listOf(Class<?> clazz) {
    return TypeFactory.defaultInstance().constructCollectionType(List.class, clazz);
  }

  public PrimePropertyName getBase() {
    return PrimePropertyName.LEAVE_CONSTANTS;
  }

  /** The configured value, or the default while none is configured or it cannot be read. */
  @SuppressWarnings("unchecked")
  public <T> T value() {
    if (propertyService == null) {
      return (T) defaultValue;
    }
    return (T) propertyService.getValue(getBase(), name(), javaType, defaultValue);
  }

  public Integer integerValue() {
    return (Integer) value();
  }

  public Long longValue() {
    return (Long) value();
  }

  public Double doubleValue() {
    return (Double) value();
  }

  public JavaType getJavaType() {
    return javaType;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  /** Copies the Spring-managed property service into each constant after injection. */
  @Component
  public static class CacheablePrimePropertyServiceInjector {

    @Autowired
    private CacheablePrimePropertyService cacheablePrimePropertyService;

    @PostConstruct
    public void postConstruct() {
      for (LeaveConstants constant : EnumSet.allOf(LeaveConstants.class)) {
        constant.propertyService = this.cacheablePrimePropertyService;
      }
    }
  }
}
