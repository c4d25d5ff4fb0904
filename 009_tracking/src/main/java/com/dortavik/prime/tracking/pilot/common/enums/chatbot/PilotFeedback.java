/*
 * Two-valued feedback polarity, positive or negative, with no attached data.
 */
package com.dortavik.prime.tracking.pilot.common.enums.chatbot;

public enum PilotFeedback {
  POSITIVE, NEGATIVE;
}
