/*
 * Reads a training's title, description and icon URL from JSON, skipping any unknown properties.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * ConstructorProperties names the all-args constructor's parameters in field order, which lets
 * Jackson build the object through it, since the class has no no-args constructor.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor(
    onConstructor = @__(@ConstructorProperties({"title", "description", "iconUrl"})))
@JsonIgnoreProperties(ignoreUnknown = true)
public class TrainingRequestDto {
	@JsonProperty("title")
	private String title;
	
	@JsonProperty("description")
	private String description;
	
	@JsonProperty("icon_url")
	private String iconUrl;
}
