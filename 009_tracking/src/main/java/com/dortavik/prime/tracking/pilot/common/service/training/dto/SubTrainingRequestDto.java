/*
 * Holds a sub-training's title and description; instances come only from the builder or the
 * all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class SubTrainingRequestDto {
	private String title;
	private String description;
}
