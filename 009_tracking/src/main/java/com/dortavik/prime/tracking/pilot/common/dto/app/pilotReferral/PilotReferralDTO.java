/*
 * Mutable data holder for one pilot referral: a phone number, referrer and hub ids, driving
 * experience and familiarity ranges as enums, dlFrontUrl and dlBackUrl strings, and a bonus rate
 * id.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral;

import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.DrivingExperienceTimeRange;
import com.dortavik.prime.tracking.pilot.common.enums.app.pilotReferral.LeadReferralFamiliarityPeriod;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all eight fields.
 */
@Data
public class PilotReferralDTO {
    private Long                          phoneNumber;
    private Long                          referredById;
    private Long                          hubId;
    private DrivingExperienceTimeRange    drivingExperience;
    private LeadReferralFamiliarityPeriod knownSince;
    private String                        dlFrontUrl;
    private String                        dlBackUrl;
    private Long                          referralBonusRateId;
}
