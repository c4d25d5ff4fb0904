/*
 * Lifecycle states of a component, running from creation through requested, uploaded or not needed
 * documents to rejection or refund. Each state carries a display label that getStr returns.
 */
package com.dortavik.prime.billing.enums;

public enum ComponentStatus {
  CREATED("Created"),
  DOCUMENTS_REQUESTED("Documents Requested"),
  DOCUMENTS_UPLOADED("Documents Uploaded"),
  DOCUMENTS_NOT_REQUIRED("Documents Not Required"),
  REJECTED("Rejected"),
  REFUNDED("Refunded");

  private String label;

  ComponentStatus(String label) {
    this.label = label;
  }

  public String getStr() {
    return label;
  }
}
