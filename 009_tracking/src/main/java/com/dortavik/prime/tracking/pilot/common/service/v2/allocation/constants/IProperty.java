/*
 * Contract for a configuration constant that belongs to a property base and is read back through
 * typed accessors.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.constants;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;

import org.joda.time.DateTime;

/* interface for storing property constants
 */
interface IProperty {

  PrimePropertyName getBase();

  DateTime dateTimeValue();

  Integer integerValue();

  Long longValue();

  Boolean booleanValue();

  String stringValue();
}
