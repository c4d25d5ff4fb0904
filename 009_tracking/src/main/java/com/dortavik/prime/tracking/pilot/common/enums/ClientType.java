package com.dortavik.prime.tracking.pilot.common.enums;

/** Same values as the vehicle tracking library's ClientType. */
public enum ClientType {
  COLD,
  DRY;

  /**
   * Matching ignores case; a null argument throws, an unknown name returns null.
   */
  public static ClientType getType(String type) {
    for (ClientType clientType : ClientType.values()) {
      if (type.equalsIgnoreCase(clientType.toString())) {
        return clientType;
      }
    }
    return null;
  }
}
