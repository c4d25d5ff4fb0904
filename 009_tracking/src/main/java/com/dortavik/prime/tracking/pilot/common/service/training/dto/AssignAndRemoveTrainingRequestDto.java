/*
 * Carries a list of users under JSON key users and a course id under course_id; unknown JSON
 * properties are ignored on read, and Lombok supplies accessors, an all-args constructor and a
 * builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.training.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
@JsonIgnoreProperties(ignoreUnknown = true)
public class AssignAndRemoveTrainingRequestDto {

    @JsonProperty(value = "users")
    private List<AttemptUserRequestDto> users;

    @JsonProperty(value = "course_id")
    private Long courseId;

}
