/*
 * Serializes a sub-training as JSON with snake_case keys, pairing the parent course and lesson ids
 * with title and description; the no-args constructor and setters let Jackson fill it field by
 * field.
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
public class SubTrainingResponseDto {

	@JsonProperty("course_id")
	private Long courseId;

	@JsonProperty("lesson_id")
	private Long lessonId;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private String description;
}
