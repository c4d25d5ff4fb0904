/*
 * Describes one alert field: its label, a lookup key, whether to look it up in metadata, its data
 * type and the alert states it is shown in.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.AlertState;
import com.dortavik.prime.tracking.pilot.common.enums.DataType;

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
public class AlertFieldDto {

	private String displayString;
	private String lookupKey;
	/**
	 * As a primitive it defaults to false when the builder or setter never sets it, and it is
	 * never null.
	 */
	private boolean lookupInMetadata;
	private DataType dataType;
	private List<AlertState> displayInState;
}
