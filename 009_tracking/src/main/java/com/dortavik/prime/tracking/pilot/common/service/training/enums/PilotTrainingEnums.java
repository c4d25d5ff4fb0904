/*
 * Exposes pilot-training settings as enum constants whose values are looked up through
 * CacheablePrimePropertyService under the PILOT_TRAINING_CONSTANT base, keyed by the constant's
 * name. Each constant records the Jackson type the stored value is read as and a default passed
 * along with every lookup. A nested Spring component sets the service on every constant at
 * startup, so value() and the typed accessors must not be called before that has run.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.enums;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.IProperty;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.Getter;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Getter
public enum PilotTrainingEnums implements IProperty {

  /**
   * Read as a list of Long values with an empty list as default; the typed accessors would throw
   * ClassCastException on it, so read it through value().
   */
  TRAINING_ENABLED_HUBS(
          TypeFactory.defaultInstance().constructCollectionType(List.class, Long.class),
          new ArrayList<>());

  private final JavaType javaType;
  private final Object defaultValue;
  /**
   * Shared by every use of the constant and null until the injector below assigns it.
   */
  private CacheablePrimePropertyService propertyService;

  <T> PilotTrainingEnums(JavaType javaType, T defaultValue) {
    this.javaType = javaType;
    this.defaultValue = defaultValue;
  }

  @Override
  public PrimePropertyName getBase() {
    return PrimePropertyName.PILOT_TRAINING_CONSTANT;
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
    return propertyService.getValue(getBase(), name(), getJavaType(), getDefaultValue());
  }

  // Enum constants cannot be Spring beans, so the property service is handed to them after startup.
  @Component
  public static class CacheablePrimePropertyServiceInjector {
    @Autowired
    private CacheablePrimePropertyService cacheablePrimePropertyService;

    @PostConstruct
    public void postConstruct() {
      for (PilotTrainingEnums enums : EnumSet.allOf(PilotTrainingEnums.class)) {
        // EnumSet.allOf covers every constant, so any constant added later also gets the same
        // bean.
        enums.propertyService = cacheablePrimePropertyService;
      }
    }
  }
}
