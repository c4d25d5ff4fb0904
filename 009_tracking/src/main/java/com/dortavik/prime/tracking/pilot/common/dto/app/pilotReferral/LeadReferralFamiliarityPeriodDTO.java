/*
 * Pairs a LeadReferralFamiliarityPeriod value, held in a field named range, with its translated
 * text; Lombok adds the constructor, getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral;

import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.LeadReferralFamiliarityPeriod;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class LeadReferralFamiliarityPeriodDTO {

  private LeadReferralFamiliarityPeriod range;
  private String translatedText;

}
