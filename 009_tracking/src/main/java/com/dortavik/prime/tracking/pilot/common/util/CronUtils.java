/*
 * Adapts seven-field cron strings, whose last field is a year, to Spring's six-field
 * CronSequenceGenerator. One method drops the year field, another turns a four-digit year into an
 * end-of-year cut-off, and a third steps the generator n firings forward from now in IST.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.exception.notification.InvalidCronExpressionException;

import java.util.Date;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.springframework.scheduling.support.CronSequenceGenerator;

public class CronUtils {

  public static DateTime getNthNextExecutionTime(String cronExpression, int n) {
    // The generator accepts six fields, so a seven-field string returns null here unless
    // getSpringCompatibleCronExpression is applied first.
    if(cronExpression == null || !CronSequenceGenerator.isValidExpression(cronExpression))
      return null;
    CronSequenceGenerator cronSequenceGenerator =
        new CronSequenceGenerator(cronExpression, ChronosConstants.IST.toTimeZone());

    DateTime d = DateTime.now().withZone(ChronosConstants.IST);
    Date lastDate = new Date(d.getMillis());
    // For n of 0 or less the current instant is returned, and n = 3 gives the third firing after
    // now. The returned DateTime uses the JVM default zone.
    for(int i = 0; i < n; i++) {
      lastDate = cronSequenceGenerator.next(lastDate);
    }
    return new DateTime(lastDate);
  }

  /**
   * Removes the year field from the provided cron
   * implemented for Chronos
   */
  public static String getSpringCompatibleCronExpression(String cronExpression)
  throws InvalidCronExpressionException {
    // Splitting on a single space means doubled spaces add empty fields and fail the count. "0 0
    // 12 * * ? 2030" becomes "0 0 12 * * ?".
    String[] s1 = cronExpression.split(" ");
    if (s1.length != 7) {
      throw new InvalidCronExpressionException("Invalid cron expression: Does not contain 7 expressions");
    }
    String[] s2 = new String[6];
    for(int i = 0; i < 6; i++) {
      s2[i] = s1[i];
    }
    return String.join(" ",s2);
  }

  /**
   * Gets the end year with the given cron
   */
  public static DateTime getCronYearLimit(String cronExpression)
      throws InvalidCronExpressionException {
    String[] s1 = cronExpression.split(" ");
    if(s1.length != 7) {
      throw new InvalidCronExpressionException("Invalid cron expression: Does not contain 7 expressions");
    }
    Integer year = 2099;
    String yearRegex = "^\\d{4}$";
    Pattern p = Pattern.compile(yearRegex);
    // Only an exact four-digit year is used. "*" or "2025-2030" falls back to 2099, giving 31
    // December 23:59 in the default zone.
    if (p.matcher(s1[6]).matches()) {
      year = Integer.valueOf(s1[6]);
    }
    return new DateTime(year, 12, 31, 23, 59);
  }

}
