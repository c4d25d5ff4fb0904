/*
 * Describes how one alert type is shown, with a display string and two lists of field descriptors.
 * One list is for display columns and the other for editable fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.AlertType;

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
public class AlertDetailDto {

	private AlertType alertType;
	private String displayString;
	private List<AlertFieldDto> alertColumnDtoList;
	private List<AlertFieldDto> alertEditFieldsDtoList;
}
