/*
 * Tags pilot-app resources by category: information, instructions, documents, feedback, expense
 * and payment. Four further tags share driving-behaviour names, so getByDrivingBehaviour can map a
 * behaviour to its tag purely by name.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

import com.dortavik.athena.utility.enums.DrivingBehavior;

public enum PilotAppResourceTag {
  LR_INFO,
  UNLOADING_INSTRUCTIONS,
  DEFAULT_TOUCHING_INSTRUCTIONS,
  BONUS_INFO,
  INDENT_INFO,
  LOADING_INSTRUCTIONS,
  LOADING_INFO_POSITIVE,
  LOADING_INFO_NEGATIVE,
  UNLOADING_INFO_POSITIVE,
  UNLOADING_INFO_NEGATIVE,
  OTHER_DETENTION_DOCUMENTS,
  DEFAULT_SAMPLE_DOCUMENT,
  DEFAULT_LOADING_DOCUMENT_LR,
  DEFAULT_LOADING_DOCUMENT_EWB,
  DEFAULT_TOUCHING_DOCUMENTS,
  DEFAULT_UNLOADING_DOCUMENTS,
  FEEDBACK_POSITIVE,
  FEEDBACK_NEGATIVE,
  EXPENSE_ADD_BLOCKER_MSG,
  CASHLESS_EXPENSE_TYPE,
  PAYMENT_MODE,
  WALLET_TRANSACTION_TYPE,
  BANK_TRANSACTION_TYPE,
  OVER_SPEEDING,
  HARSH_BRAKING,
  VEHICLE_IDLING,
  VOLATILITY;

  /**
   * Tag of the training resources for a driving behaviour: the tag of the same name, or null for
   * null.
   */
  public static PilotAppResourceTag getByDrivingBehaviour(DrivingBehavior drivingBehavior) {
    // valueOf needs the exact constant name and throws IllegalArgumentException when no tag
    // carries the behaviour's name. MeasuredEntityType's lookup returns null in that case instead.
    return drivingBehavior == null ? null : valueOf(drivingBehavior.name());
  }
}
