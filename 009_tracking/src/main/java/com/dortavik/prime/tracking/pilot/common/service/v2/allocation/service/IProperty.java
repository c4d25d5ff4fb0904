package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;

import org.joda.time.DateTime;

/**
 * Property constants whose values are read from a PrimeProperty group (the public form of the
 * package-private constants.IProperty, for the enums outside that package).
 */
public interface IProperty {

  /**
   * The property group an implementation's values are read from.
   */
  PrimePropertyName getBase();

  DateTime dateTimeValue();

  Integer integerValue();

  Long longValue();

  Boolean booleanValue();

  String stringValue();

  Double doubleValue();

  Float floatValue();
}
