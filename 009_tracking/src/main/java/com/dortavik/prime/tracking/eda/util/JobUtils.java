package com.dortavik.prime.tracking.eda.util;

import org.slf4j.MDC;

/**
 * Tags for the log lines of a job: each tag is an MDC entry of the current thread.
 */
public final class JobUtils {

  private JobUtils() {
  }

  public static void updateMDCTag(String key, String value) {
    MDC.put(key, value);
  }

  public static void removeKeyFromMDCTag(String key) {
    MDC.remove(key);
  }
}
