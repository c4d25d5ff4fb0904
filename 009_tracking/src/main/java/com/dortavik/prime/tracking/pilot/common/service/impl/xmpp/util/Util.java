package com.dortavik.prime.tracking.pilot.common.service.impl.xmpp.util;

import java.util.UUID;

/**
 * Helpers for FCM CCS (XMPP) messages.
 */
public final class Util {

  private Util() {}

  /** A random id; CCS echoes it back in ACK/NACK and delivery receipts. */
  public static String getUniqueMessageId() {
    return UUID.randomUUID().toString();
  }
}
