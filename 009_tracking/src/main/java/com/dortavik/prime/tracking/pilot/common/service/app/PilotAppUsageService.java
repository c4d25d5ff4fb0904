/*
 * Declares one query that returns an Integer array for a pilot id over a Joda-Time DateTime range.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import org.joda.time.DateTime;

public interface PilotAppUsageService {

  Integer[] getPilotAppUsage(long pilotId, DateTime fromDate, DateTime toDate);
}
