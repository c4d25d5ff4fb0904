/*
 * Carries two lists of pairs, each a Long with a String status, one list for trip bonuses and one
 * for incentives; Lombok generates both constructors, accessors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.Pair;

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
@ToString
public class TripStatusUpdateResponse {

	private List<Pair<Long, String>> tripBonusStatus;

	private List<Pair<Long, String>> incentiveStatus;

}
