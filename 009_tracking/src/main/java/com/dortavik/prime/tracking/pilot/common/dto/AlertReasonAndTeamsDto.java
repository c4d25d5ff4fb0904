/*
 * Bundles the alert reason strings, the delete reason strings and the list of alert groups into
 * one response object.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AlertReasonAndTeamsDto {

	private List<String> reasons;
	private List<String> deleteReasons;
	private List<AlertGroupDto> groupDetailDtoList;
}
