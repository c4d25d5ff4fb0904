/*
 * Filters for listing pilot bonuses: a Joda date range, a bonus display type, a list of bonus uids
 * held as one string, minimum and maximum amounts, partial comment and pilot code text, and a
 * payout status, made through Lombok's builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotBonusFiltersDto {

  private DateTime startDate;
  private DateTime endDate;
  private PilotBonusDisplayType bonusType;
  private String bonusUIDList;
  private Integer minimumBonusAmount;
  private Integer maximumBonusAmount;
  private String partialComment;
  private String partialPilotCode;
  private PilotPayoutStatus status;

}
