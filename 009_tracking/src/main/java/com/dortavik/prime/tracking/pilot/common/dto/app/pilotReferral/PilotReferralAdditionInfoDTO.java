/*
 * Bundles two option lists and fourteen label strings into one object for a pilot referral
 * response. The caller builds the lists and a map from PilotReferralText keys to translated text.
 * The constructor keeps the lists as given and resolves every label with one lookup in that map.
 * Fields are public, and Lombok's @Data adds accessors, equals, hashCode and toString but no other
 * constructor, because one is written here.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral;

import com.dortavik.prime.tracking.pilot.common.constants.PilotReferralText;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PilotReferralAdditionInfoDTO {

  /**
   * Both lists are kept by reference, so later edits to the caller's lists show through here; a
   * null list is stored without a check.
   */
  public List<DrivingExperienceTimeRangeDTO> drivingExperienceList;
  public List<LeadReferralFamiliarityPeriodDTO> knownSinceList;

  public String referNewPilotText;
  public String earnReferralBonusText;
  public String earnOnSuccessfulReferringText;
  public String fillDetailsOfNewPilotText;
  public String phoneNumberText;
  public String totalDrivingExperienceText;
  public String knownSinceText;

  public String dlPhotoText;
  public String takePhotoText;
  public String chooseFromGalleryText;
  public String submitText;

  /**
   * successText, thankYouText and errorText come from SUCCESS_TEXT, THANK_YOU_TEXT and ERROR_TEXT
   * respectively.
   */
  public String successText;
  public String thankYouText;
  public String errorText;

  // Each text falls back to its own key when no translation is present.
  public PilotReferralAdditionInfoDTO(List<DrivingExperienceTimeRangeDTO> drivingExperienceList,
      List<LeadReferralFamiliarityPeriodDTO> knownSinceList, Map<String, String> fromToToText) {
    this.drivingExperienceList = drivingExperienceList;
    this.knownSinceList = knownSinceList;
    // A null map throws NullPointerException here. getOrDefault uses the key only when the key is
    // absent, so a key mapped to null gives a null label. For example, a map holding just the
    // refer-new-pilot entry leaves the other thirteen labels equal to their keys.
    this.referNewPilotText = fromToToText.getOrDefault(
        PilotReferralText.REFER_NEW_PILOT_TEXT.getValue(),
        PilotReferralText.REFER_NEW_PILOT_TEXT.getValue());
    this.earnReferralBonusText = fromToToText.getOrDefault(
        PilotReferralText.EARN_REFERRAL_BONUS_TEXT.getValue(),
        PilotReferralText.EARN_REFERRAL_BONUS_TEXT.getValue());
    this.earnOnSuccessfulReferringText = fromToToText.getOrDefault(
        PilotReferralText.EARN_ON_SUCCESSFUL_REFERRING_TEXT.getValue(),
        PilotReferralText.EARN_ON_SUCCESSFUL_REFERRING_TEXT.getValue());
    this.fillDetailsOfNewPilotText = fromToToText.getOrDefault(
        PilotReferralText.FILL_DETAILS_OF_NEW_PILOT_TEXT.getValue(),
        PilotReferralText.FILL_DETAILS_OF_NEW_PILOT_TEXT.getValue());
    this.phoneNumberText = fromToToText
        .getOrDefault(PilotReferralText.PHONE_NUMBER_TEXT.getValue(),
            PilotReferralText.PHONE_NUMBER_TEXT.getValue());
    this.totalDrivingExperienceText = fromToToText.getOrDefault(
        PilotReferralText.TOTAL_DRIVING_EXPERIENCE_TEXT.getValue(),
        PilotReferralText.TOTAL_DRIVING_EXPERIENCE_TEXT.getValue());
    this.knownSinceText = fromToToText
        .getOrDefault(PilotReferralText.KNOW_SINCE_TEXT.getValue(),
            PilotReferralText.KNOW_SINCE_TEXT.getValue());

    // Each lookup stands alone and reads no other field, so these assignments can be reordered
    // freely, as the late placement of chooseFromGalleryText shows.
    this.dlPhotoText = fromToToText
        .getOrDefault(PilotReferralText.DL_PHOTO_TEXT.getValue(),
            PilotReferralText.DL_PHOTO_TEXT.getValue());
    this.takePhotoText = fromToToText
        .getOrDefault(PilotReferralText.TAKE_PHOTO_TEXT.getValue(),
            PilotReferralText.TAKE_PHOTO_TEXT.getValue());
    this.submitText = fromToToText
        .getOrDefault(PilotReferralText.SUBMIT_TEXT.getValue(),
            PilotReferralText.SUBMIT_TEXT.getValue());

    this.thankYouText = fromToToText
        .getOrDefault(PilotReferralText.THANK_YOU_TEXT.getValue(),
            PilotReferralText.THANK_YOU_TEXT.getValue());
    this.successText = fromToToText
        .getOrDefault(PilotReferralText.SUCCESS_TEXT.getValue(),
            PilotReferralText.SUCCESS_TEXT.getValue());
    this.errorText = fromToToText
        .getOrDefault(PilotReferralText.ERROR_TEXT.getValue(),
            PilotReferralText.ERROR_TEXT.getValue());

    this.chooseFromGalleryText = fromToToText.getOrDefault(
        PilotReferralText.CHOOSE_FROM_GALLERY_TEXT.getValue(),
        PilotReferralText.CHOOSE_FROM_GALLERY_TEXT.getValue());
  }

}
