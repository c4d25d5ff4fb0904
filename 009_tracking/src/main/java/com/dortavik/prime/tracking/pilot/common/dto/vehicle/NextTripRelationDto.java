/*
 * Relates one journey, by type and id, to the journey that follows it; Jackson ignores unknown
 * properties when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class NextTripRelationDto {
	private JourneyType journeyType;
	private Long journeyId;
	/**
	 * Pairs with nextJourneyId the same way journeyType pairs with journeyId.
	 */
	private JourneyType nextJourneyType;
	private Long nextJourneyId;
}
