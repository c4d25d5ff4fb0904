package com.dortavik.prime.tracking.pilot.common.context;

import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;

/**
 * The pilot tracking view of CommonUserContext: the trigger source as a HistoryTriggerSource.
 */
public class UserContext extends CommonUserContext {

  /**
   * Scheduled and event-driven work runs as the system user, triggered by SYSTEM.
   */
  public static void setSystemUser() {
    setSystemUser(HistoryTriggerSource.SYSTEM.name());
  }

  /**
   * The recorded trigger source, or null when none was recorded.
   */
  public static HistoryTriggerSource getHistoryTriggerSource() {
    String source = getHistoryTriggerSourceFromBase();
    return source == null ? null : HistoryTriggerSource.valueOf(source);
  }
}
