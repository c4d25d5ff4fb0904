package com.dortavik.prime.tracking.pilot.common.constants;

/**
 * English texts of the pilot referral screen. Each value is also the key its translations are
 * looked up by, so changing a text drops its translations.
 */
public enum PilotReferralText {
  REFER_NEW_PILOT_TEXT("Refer a new pilot"),
  EARN_REFERRAL_BONUS_TEXT("Earn a referral bonus"),
  EARN_ON_SUCCESSFUL_REFERRING_TEXT("Earn %s when the pilot you refer joins"),
  FILL_DETAILS_OF_NEW_PILOT_TEXT("Fill in the details of the new pilot"),
  PHONE_NUMBER_TEXT("Phone number"),
  TOTAL_DRIVING_EXPERIENCE_TEXT("Total driving experience"),
  KNOW_SINCE_TEXT("Known since"),
  DL_PHOTO_TEXT("Driving licence photo"),
  TAKE_PHOTO_TEXT("Take photo"),
  CHOOSE_FROM_GALLERY_TEXT("Choose from gallery"),
  SUBMIT_TEXT("Submit"),
  THANK_YOU_TEXT("Thank you"),
  SUCCESS_TEXT("Referral submitted successfully: once the pilot completes %s duties, you earn %s"),
  ERROR_TEXT("Something went wrong, please try again");

  private final String value;

  PilotReferralText(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
