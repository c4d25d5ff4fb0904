/*
 * Carries a pilot's onboarding window (start and end as Joda DateTime) together with its
 * onboarding type and payout type, with getters and setters for every field. The generated
 * constructor takes the five fields in declaration order, which the names in
 * @ConstructorProperties must match.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotId", "startTimestamp",
    "endTimestamp", "onBoardingType", "payoutType"})))
public class PilotOnBoardingInfoDto {

  private Long pilotId;
  private DateTime startTimestamp;
  private DateTime endTimestamp;
  private OnBoardingType onBoardingType;
  private PayoutType payoutType;

}
