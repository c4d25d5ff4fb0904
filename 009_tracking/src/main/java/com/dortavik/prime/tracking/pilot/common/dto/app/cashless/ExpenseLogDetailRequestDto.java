/*
 * Pairs a duty id with a list of trip ids; unknown JSON properties are skipped, and with no no-arg
 * constructor, deserializers must use the named all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
		"dutyId", "tripIds"
})))
public class ExpenseLogDetailRequestDto {

	private Long dutyId;
	private List<Long> tripIds;
}
