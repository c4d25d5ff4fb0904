/*
 * Defines the kinds of expense. Each constant fixes two flags and a display label in its
 * constructor. They are read through public final fields, and the label also through
 * displayString().
 */
package com.dortavik.prime.tracking.vehicle.common.enums;

public enum ExpenseType {
  H2H_NORMAL_TOLL(false /*isReimbursement*/, true /*isH2H*/, "Toll"),
  H2H_STATE_ENTRY(false, true, "State Entry"),
  H2H_BAHETI(false, true, "Baheti"),
  H2H_PER_VEHICLE_MONTHLY_CHARGES(false, true, "Monthly Charges"),
  H2H_OTHERS(false, true, "Others"),

  //reimbursement charges
  REIMBURSEMENT_RTO(true, true, "RTO"),
  /**
   * All reimbursement constants also have the hub-to-hub flag set. Only the last five constants
   * have both flags false.
   */
  REIMBURSEMENT_EXTRA_TOLL(true, true, "Extra Toll"),
  REIMBURSEMENT_CHALLAN(true, true, "Challan"),
  REIMBURSEMENT_REPAIRS(true, true, "Repairs"),
  /**
   * The label "Others" is shared with H2H_OTHERS, so a display string cannot be mapped back to a
   * single constant.
   */
  REIMBURSEMENT_OTHER(true, true, "Others"),

  LOADING_CHARGES(false, false, "Loading Charges"),
  UNLOADING_CHARGES(false, false, "Unloading Charges"),
  BORDER_CHARGES(false, false, "Border Charges"),
  GREEN_TAX(false, false, "Green Tax"),
  RTO_CHALLAN(false, false, "RTO Challan");


  public final boolean isReimbursement;

  public final boolean isHub2Hub;

  public final String displayString;

  /**
   * The isH2H argument is stored in the field isHub2Hub.
   */
  ExpenseType(boolean isReimbursement, boolean isH2H, String displayStr) {
    this.isReimbursement = isReimbursement;
    this.isHub2Hub = isH2H;
    this.displayString = displayStr;
  }

  public String displayString(){
    return this.displayString;
  }
}
