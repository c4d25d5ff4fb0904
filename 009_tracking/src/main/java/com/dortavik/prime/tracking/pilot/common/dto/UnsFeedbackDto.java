/*
 * Carries one feedback reason string. Unknown JSON properties are ignored, so extra fields in an
 * incoming payload do not make binding fail.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"feedbackReason"})))
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class UnsFeedbackDto {

  String feedbackReason;
}
