/*
 * Pairs a list of users (JSON key users) with a lesson id (lesson_id); with no ignore-unknown
 * setting, unknown properties follow the ObjectMapper's configuration.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
public class AssignSubTrainingRequestDto {

    @JsonProperty(value = "users")
    private List<AttemptUserRequestDto> users;

    @JsonProperty(value = "lesson_id")
    private Long lessonId;
}
