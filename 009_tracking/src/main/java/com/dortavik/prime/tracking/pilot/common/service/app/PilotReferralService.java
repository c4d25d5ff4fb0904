/*
 * Declares adding a referral from a PilotReferralDTO plus an alternative mobile string, and
 * fetching addition info by user id and mobile number.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralAdditionInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralDTO;

public interface PilotReferralService {

  Boolean add(PilotReferralDTO pilotReferralDTO, String alternativePilotMobile);

  PilotReferralAdditionInfoDTO getInfoRequiredForAddition(Long userId, String mobileNumber);
  
}
