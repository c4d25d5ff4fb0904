/*
 * Lists the reasons a pilot's bonus payout can be held, each tied to a description shown to the
 * pilot. PilotAppBonusAmountDTO looks a reason up by its constant name and stores its description
 * as the payout comment.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

public enum PilotBonusPayoutHoldReason {

    PAN_CARD_NOT_AVAILABLE("Pancard is not available"),
    BANK_DETAILS_NOT_AVAILABLE("Bank details are not available"),
    BANK_TRANSACTION_FAILED("Bank transaction failed"),
    INACTIVE_PILOT("Pilotcode is inactive"),
    /**
     * The reasons with an empty description show up as a blank comment in the app.
     */
    INCORRECT_DISTANCE_CALCULATION(""),
    TRIP_NOT_DRIVEN_BY_PILOT(""),
    POD_REJECTED("POD rejected"),
    INCORRECT_CALCULATION(""),
    AMOUNT_CALCULATION_PENDING(""),
    CWH_IN_NOT_DONE_BY_PILOT("CWH IN Not Marked by Pilot"),
    CWH_OUT_NOT_DONE_BY_PILOT("CWH Out Not Marked by Pilot"),
    LR_NOT_UPLOADED_BY_PILOT("LR not uploaded by Pilot"),
    POD_NOT_UPLOADED_BY_PILOT("POD not uploaded by Pilot"),
    ORIGIN_LR_NOT_APPROVED("LR not approved by Pilot"),
    DESTINATION_POD_NOT_APPROVED("POD not approved by Pilot"),
    PAYOUT_YET_TO_BE_PROCESSED("Payout for this duty is being generated and will be processed in 24 hours");

  /**
   * Set only by the constructor and never changed afterward, so each constant always returns the
   * same text.
   */
  private String reasonDescription;

  PilotBonusPayoutHoldReason(String reasonDescription) {
      this.reasonDescription = reasonDescription;
  }

  public String getReasonDescription() {
      return this.reasonDescription;
  }

}
