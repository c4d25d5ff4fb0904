package com.dortavik.prime.tracking.pilot.common.enums.app;

/**
 * value is the sentence form of the name.
 */
public enum PilotAppComponentName {
  DUTY("Duty"),
  REST("Rest"),
  CARRY_FORWARD("Carry forward"),
  OVERFLOW("Overflow"),
  CASHBOOK("Cashbook"),
  ALLOWANCES("Allowances"),
  OTHER_DEDUCTIONS("Other deductions"),
  BASE_PAYOUT("Base payout"),
  DORTAVIK_PILOT_BONUS("Dortavik pilot bonus"),
  DUTY_BONUS("Duty bonus"),
  FESTIVAL_DHAMAKA("Festival dhamaka"),
  PERFORMANCE_BONUS("Performance bonus"),
  COVID_BONUS("Covid bonus"),
  TYRE_CARE("Tyre care"),
  CWH_BONUS("Cwh bonus"),
  PENALTY("Penalty"),
  DEDUCTIONS("Deductions"),
  JIMMEDARI_BONUS("Jimmedari bonus"),
  TRIP_EXPENSE_ADJUSTMENT("Trip expense adjustment"),
  SECURITY_DEDUCTIONS("Security deductions"),
  MILEAGE_LOST("Mileage lost"),
  WALLET_SETTLEMENT("Wallet settlement"),
  PERF("Perf"),
  BASE_EARNING("Base earning"),
  DUTY_INCENTIVE("Duty incentive"),
  PERFORMANCE_INCENTIVE("Performance incentive"),
  LATE_REPORTING("Late reporting"),
  VEHICLE_DENIAL("Vehicle denial"),
  NOT_REPORTED("Not reported"),
  ADVANCE("Advance"),
  BONUS_LOST("Bonus lost");

  private final String value;

  PilotAppComponentName(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Display priority of the component in the pilot app (lower comes first): the order of
   * declaration above, which is the order the app's component maps list them in
   * (PayoutV2Constants), earnings before deductions.
   */
  public int getPriority() {
    return ordinal();
  }
}
