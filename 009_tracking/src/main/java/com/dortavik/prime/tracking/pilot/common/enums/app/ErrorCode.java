/*
 * Each constant carries one message string, set once by the constructor and read through
 * getErrorMsg, while valueOf maps a code name back to its constant; the message is never derived
 * at run time, so it must be written by hand for each new constant.
 */
package com.dortavik.prime.tracking.pilot.common.enums.app;

/**
 * Errors shown to the pilot app; the message is the sentence form of the name.
 */
public enum ErrorCode {
  /**
   * A new constant follows the same pattern: its name lowercased, underscores turned to spaces and
   * the first letter capitalised, so INVALID_OTP gives "Invalid otp".
   */
  INVALID_ACTION("Invalid action"),
  INVALID_ACCESS_TOKEN("Invalid access token"),
  /**
   * The three pitstop errors each name a distinct vehicle position: reached the next pitstop, out
   * from a pitstop, or not in one.
   */
  INVALID_ACTION_VEHICLE_REACHED_NEXT_PITSTOP("Invalid action vehicle reached next pitstop"),
  INVALID_ACTION_VEHICLE_OUT_FROM_PITSTOP("Invalid action vehicle out from pitstop"),
  INVALID_ACTION_VEHICLE_NOT_IN_PITSTOP("Invalid action vehicle not in pitstop"),
  INVALID_ACTION_NOT_EXPENSE_ACCOUNTABLE_PILOT("Invalid action not expense accountable pilot"),
  INVALID_ACTION_TICKET_CREATION_NOT_ENABLED("Invalid action ticket creation not enabled"),
  INVALID_MOBILE_NUMBER("Invalid mobile number"),
  INCORRECT_PARAM("Incorrect param"),
  INVALID_USER("Invalid user"),
  INVALID_RESOURCE("Invalid resource"),
  INVALID_OTP("Invalid otp"),
  NO_DATA_FOUND_FOR_USER("No data found for user"),
  INVALID_ACTION_LOCATION_INVALID("Invalid action location invalid"),
  INVALID_PREVIOUS_TRIP("Invalid previous trip"),
  INVALID_ACTION_HANDOVER_ALREADY_EXISTS("Invalid action handover already exists"),
  /**
   * Duty-state errors begin here; more follow further down, covering deleted, already accepted,
   * already started duties and ending with active trips.
   */
  INVALID_ACTION_DUTY_NOT_START("Invalid action duty not start"),
  INVALID_ACTION_DUTY_END_ALREADY("Invalid action duty end already"),
  INVALID_ACTION_NEXT_HANDOVER_INITIATED("Invalid action next handover initiated"),
  INVALID_ACTION_INCORRECT_HANDOVER_STATUS("Invalid action incorrect handover status"),
  INVALID_ACTION_EMPTY_RECHECK_LIST("Invalid action empty recheck list"),
  INVALID_ACTION_NON_EMPTY_RECHECK_LIST("Invalid action non empty recheck list"),
  /**
   * LHT_TRIP_BLOCKED here and LHT_TRIP_NOT_VERIFIED at the end keep a lowercase "lht" in their
   * messages.
   */
  INVALID_ACTION_LHT_TRIP_BLOCKED("Invalid action lht trip blocked"),
  INVALID_ACTION_LOCATION_AWAY_FROM_CWH("Invalid action location away from cwh"),
  INVALID_ACTION_LOCATION_AWAY_FROM_FUEL_PUMP("Invalid action location away from fuel pump"),
  INVALID_ACTION_DUTY_DELETED("Invalid action duty deleted"),
  INVALID_ACTION_DUTY_ACCEPTED_ALREADY("Invalid action duty accepted already"),
  INVALID_ACTION_DUTY_START_ALREADY("Invalid action duty start already"),
  INVALID_ACTION_TEMPERATURE_NOT_RECORDED("Invalid action temperature not recorded"),
  INVALID_ACTION_DUTY_END_ACTIVE_TRIPS("Invalid action duty end active trips"),
  /**
   * Unlike its neighbours this code has no INVALID_ prefix, yet its message still follows the
   * sentence-form rule.
   */
  NO_HANDOVER_IS_SUPPOSED_TO_HAPPEN("No handover is supposed to happen"),
  INVALID_EWAY_BILL_NUMBER("Invalid eway bill number"),
  INVALID_ACTION_TRIP_ALREADY_START("Invalid action trip already start"),
  INVALID_ACTION_CO_PILOTS_NOT_SCANNED("Invalid action co pilots not scanned"),
  INVALID_ACTION_TRIP_ALREADY_END("Invalid action trip already end"),
  INVALID_ACTION_PREVIOUS_ACTIVITY_NOT_STARTED("Invalid action previous activity not started"),
  INVALID_ACTION_PREVIOUS_ACTIVITY_IN_PROGRESS("Invalid action previous activity in progress"),
  INVALID_ACTION_HANDOVER_INCOMPLETE("Invalid action handover incomplete"),
  INVALID_ACTION_TRIP_NOT_START("Invalid action trip not start"),
  INVALID_ACTION_LHT_TRIP_NOT_VERIFIED("Invalid action lht trip not verified");

  /**
   * Final and assigned only in the constructor, so each constant's message cannot change while the
   * program runs.
   */
  private final String errorMsg;

  ErrorCode(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /**
   * Returns the message text, not the code; callers needing the code itself use name().
   */
  public String getErrorMsg() {
    return errorMsg;
  }
}
