/*
 * Chatbot client kinds; each val string equals its constant name, and getVal returns it.
 */
package com.dortavik.prime.tracking.pilot.common.enums.chatbot;

public enum ChatBotClientType {
  PILOT_APP("PILOT_APP"),
  PILOT("PILOT"),
  DORTAVIK("DORTAVIK"),
  PRIME_PANEL("PRIME_PANEL");

  String val;

  ChatBotClientType(String val) {
    this.val = val;
  }

  public String getVal() {
    return val;
  }
}
