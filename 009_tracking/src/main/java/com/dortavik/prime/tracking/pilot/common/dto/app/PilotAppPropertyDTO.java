/*
 * Supplies the app with its default sampling frequencies and the server's current time.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class PilotAppPropertyDTO {

  Long gpsFrequency = 300000000L;
  Long sensorsFrequency = 200000L;
  Long gyroFrequency = 30L;
  Long accFrequency = 30L;
  /**
   * Set when the object is built, so it reflects the server time at response creation.
   */
  DateTime serverTimestamp = new DateTime();
}
