package com.dortavik.prime.tracking.pilot.common.constants;

public final class WhatsappConstants {

  /** An Indian mobile number without the country code has 10 digits. */
  public static final Integer MINIMUM_LENGTH_CONTACT_NUMBER_WITHOUT_COUNTRY_CODE = 10;

  private WhatsappConstants() {
  }
}
