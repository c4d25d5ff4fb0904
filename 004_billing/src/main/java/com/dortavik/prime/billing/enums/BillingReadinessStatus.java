/*
 * Readiness states for billing a trip, each paired with a display label. getStr gives the label,
 * and getStatus turns a label back into its constant.
 */
package com.dortavik.prime.billing.enums;

public enum BillingReadinessStatus {
  ALREADY_BILLED("Already Billed"),
  FINANCE_TO_BILL("Finance to bill"),
  BD_SUPPORT_REQUIRED("BD Support Required"),
  CLIENT_SUPPORT_REQUIRED("Client Support Required"),
  FORTNIGHTLY_BILLING_POD_AVAILABLE("Fortnightly Billing-POD Available"),
  MONTHLY_BILLING_POD_AVAILABLE("Monthly Billing-POD Available"),
  POD_NOT_AVAILABLE("POD Not Available"),
  TECH_ISSUE("Tech Issue"),
  POD_AVAILABLE_TODAY("POD Available Today - Please Check");

  /**
   * Fixed text for each constant. It is also the only text that getStatus accepts.
   */
  private String label;

  public String getStr() {
    return label;
  }

  BillingReadinessStatus(String label) {
    this.label = label;
  }

  /**
   * Matches the whole label exactly and by case, so "Tech Issue" gives TECH_ISSUE and "tech issue"
   * gives null. A null argument makes the String switch throw NullPointerException.
   */
  public static BillingReadinessStatus getStatus(String str) {
    switch (str) {
      case "Already Billed":
        return ALREADY_BILLED;
      case "Finance to bill":
        return FINANCE_TO_BILL;
      case "BD Support Required":
        return BD_SUPPORT_REQUIRED;
      case "Client Support Required":
        return CLIENT_SUPPORT_REQUIRED;
      case "Fortnightly Billing-POD Available":
        return FORTNIGHTLY_BILLING_POD_AVAILABLE;
      case "Monthly Billing-POD Available":
        return MONTHLY_BILLING_POD_AVAILABLE;
      case "POD Not Available":
        return POD_NOT_AVAILABLE;
      case "Tech Issue":
        return TECH_ISSUE;
      case "POD Available Today - Please Check":
        return POD_AVAILABLE_TODAY;
      // Unknown labels give null rather than an exception, so callers must check the result.
      default:
        return null;
    }
  }
}
