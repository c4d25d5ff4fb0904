/*
 * Bundles string metadata, an expense type id and a phone number. It has no no-arg constructor, so
 * deserialization relies on the @ConstructorProperties names to call the all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.cashless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Setter
@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({
		"metadata", "expenseTypeId", "phoneNumber"
})))
@ToString
public class ExpensePreviewDto {

	private Map<String, String> metadata;
	private Long expenseTypeId;
	private String phoneNumber;
}
