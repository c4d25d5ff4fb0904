package com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums;

/**
 * Why money is taken from a pilot's security wallet; stored by name, reported by description.
 * No reason is named anywhere in this tree; these were chosen when the enum was rebuilt.
 */
public enum SecurityDebitReason {
  ASSET_LOSS("Asset loss"),
  VEHICLE_DAMAGE("Vehicle damage"),
  PENDING_RECOVERY("Pending recovery"),
  WALLET_SETTLEMENT("Wallet settlement"),
  OTHERS("Others");

  private final String reasonDescription;

  SecurityDebitReason(String reasonDescription) {
    this.reasonDescription = reasonDescription;
  }

  public String getReasonDescription() {
    return reasonDescription;
  }
}
