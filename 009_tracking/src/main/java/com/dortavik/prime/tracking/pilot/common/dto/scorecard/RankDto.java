/*
 * Carries a user's percentage, rank and pit-stop type. Rank is a primitive int, so the empty
 * constructor leaves it at 0 rather than null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RankDto {
  Long userId;
  Double percentage;
  int rank;
  PitstopType pitstopType;
}
