/*
 * Three ticket lifecycle states; each carries a value string equal to its constant name, returned
 * by getValue.
 */
package com.dortavik.prime.tracking.pilot.common.enums.chatbot;

import java.beans.ConstructorProperties;

public enum TicketStatus {
  OPENED("OPENED"), CLOSED("CLOSED"), REOPENED("REOPENED");

  String value;

  @ConstructorProperties({"value"})
  TicketStatus(final String value) {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }
}
