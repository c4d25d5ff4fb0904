/*
 * Minimal view of a training, just its id and title, read from JSON while ignoring any other
 * properties; toString includes both fields.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrainingResponseDto {
	private Long id;
	private String title;
}
