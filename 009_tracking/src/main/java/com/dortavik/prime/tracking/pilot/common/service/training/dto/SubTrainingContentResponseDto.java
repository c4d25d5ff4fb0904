/*
 * Carries one piece of sub-training content back to callers as JSON with snake_case keys, along
 * with its position among the lesson's contents and whether it is mandatory.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SubTrainingContentResponseDto {

	@JsonProperty("lesson_id")
	private Long lessonId;

	/**
	 * The nested content reuses the request DTO type rather than a separate response type.
	 */
	@JsonProperty("content")
	private SubTrainingContentRequestDto content;

	@JsonProperty("content_index")
	private Long contentIndex;

	@JsonProperty("contents_length")
	private Long contentsLength;

	@JsonProperty("is_mandatory")
	private Boolean isMandatory;
}
