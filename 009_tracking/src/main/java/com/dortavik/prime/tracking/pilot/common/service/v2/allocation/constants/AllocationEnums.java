/*
 * Exposes the v2 allocation tuning constants as enum members, each pairing a Jackson type with a
 * fallback default. Reads go through value(), which asks the shared CacheablePrimePropertyService
 * for the property under one base, keyed by the member's name. Spring fills in the service
 * reference at startup through the nested injector, so every read depends on that component having
 * been initialised first.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.constants;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Getter;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/* Enum to store all constants for v2 allocation
 */
@Getter
public enum AllocationEnums implements IProperty {
  /**
   * Every member down to FREEZE_BUFFER is typed as primitive long with a Long default, so
   * longValue() is the accessor that matches them.
   */
  PILOT_ALLOCATION_WINDOW(TypeFactory.defaultInstance().constructType(Long.TYPE),
      8100000L),
  VEHICLE_ARRIVING_WINDOW_IN_MILLIS(TypeFactory.defaultInstance().constructType(Long.TYPE),
      1800000L),
  DUTY_ACCEPTANCE_TIME_BUFFER_IN_MILLIS(TypeFactory.defaultInstance().constructType(Long.TYPE),
      3600000L),
  DUTY_REPORT_TIME_BUFFER_IN_MILLIS(TypeFactory.defaultInstance().constructType(Long.TYPE),
      3600000L),
  PITSTOP_WAIT_BUFFER(TypeFactory.defaultInstance().constructType(Long.TYPE),
      900000L),
  REPORT_TIME_IN_MILLIS(TypeFactory.defaultInstance().constructType(Long.TYPE),
      7200000L),
  REST_TIME_NODE_IN_MILLIS(TypeFactory.defaultInstance().constructType(Long.TYPE),
      2700000L),
  NOT_CONFIRMED_NAT_SHIFT(TypeFactory.defaultInstance().constructType(Long.TYPE),
      7200000L),
  NOT_REPORTED_NAT_SHIFT(TypeFactory.defaultInstance().constructType(Long.TYPE),
      7200000L),
  NOT_REPORTED_PENALTY_BUFFER(TypeFactory.defaultInstance().constructType(Long.TYPE),
      7200000L),
  DUTY_SEND_BUFFER_FROM_NAT(TypeFactory.defaultInstance().constructType(Long.TYPE),
      7200000L),
  VEHICLE_HOLD_CHECK_BUFFER(TypeFactory.defaultInstance().constructType(Long.TYPE),
      1800000L),
  IVR_CALL_BUFFER_FROM_DUTY(TypeFactory.defaultInstance().constructType(Long.TYPE),
      1800000L),
  IVR_CALL_BUFFER_FROM_PREVIOUS_CALL(TypeFactory.defaultInstance().constructType(Long.TYPE),
      300000L),
  LEAVE_BUFFER_FOR_DUTY_REPORT(TypeFactory.defaultInstance().constructType(Long.TYPE),
      43200000L),
  PILOT_NAT_BUFFER_WINDOW(TypeFactory.defaultInstance().constructType(Long.TYPE), 900000L),
  ALLOCATION_REFERENCE_SHIFT(TypeFactory.defaultInstance().constructType(Long.TYPE),
      1800000L),
  ALLOCATION_WINDOW(TypeFactory.defaultInstance().constructType(Long.TYPE), 8100000L),
  ALLOCATION_PRIORITY_WINDOW(TypeFactory.defaultInstance().constructType(Long.TYPE),
      15300000L),
  ALLOCATION_NEXT_DUTY_WINDOW(TypeFactory.defaultInstance().constructType(Long.TYPE),
      22500000L),
  NEXT_DUTY_CREATION_TIME(TypeFactory.defaultInstance().constructType(Long.TYPE),
      14400000L),
  FREEZE_BUFFER(TypeFactory.defaultInstance().constructType(Long.TYPE), 1800000L),
  /**
   * Its default is an empty ArrayList, which none of the typed accessors can cast, so it is read
   * through value().
   */
  HUBS_FOR_V2(TypeFactory.defaultInstance().constructCollectionType(List.class, NodeDto.class),
      new ArrayList<>());

  private final JavaType javaType;
  private final Object defaultValue;

  /**
   * Not final and not set by the constructor, so it stays null until the injector's postConstruct
   * assigns it; value() dereferences it without a check.
   */
  private CacheablePrimePropertyService propertyService;

  <T> AllocationEnums(JavaType javaType, T defaultValue) {
    this.javaType = javaType;
    this.defaultValue = defaultValue;
  }

  @Override
  public PrimePropertyName getBase() {
    // All members share this one base, so their names must stay unique within it, and renaming a
    // member changes the key it reads.
    return PrimePropertyName.AUTO_ALLOCATION_V2_CONSTANTS;
  }

  @Override
  public DateTime dateTimeValue() {
    // Each typed accessor only casts value(); calling one that does not match the returned object,
    // such as integerValue() on a long member, throws ClassCastException.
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

  public Object value() {
    // Queries by base and name(), handing over the member's type and default with each call.
    return propertyService.getValue(getBase(), name(),
        getJavaType(), getDefaultValue());
  }

  /**
   * This Spring-managed bridge is needed because the JVM creates enum constants, so they cannot
   * receive autowired fields themselves.
   */
  @Component
  public static class CacheablePrimePropertyServiceInjector {

    @Autowired
    private CacheablePrimePropertyService cacheablePrimePropertyService;

    @PostConstruct
    public void postConstruct() {
      // Writes the same service instance into each member, and enum members are singletons, so the
      // whole application shares it.
      for (AllocationEnums allocationEnum : EnumSet.allOf(AllocationEnums.class)) {
        allocationEnum.propertyService = cacheablePrimePropertyService;
      }
    }
  }

}
