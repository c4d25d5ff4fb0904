/*
 * Holds one flattened feedback report row, with the question, sub-question and answer alongside
 * pilot, vehicle and hub details. It can be filled through the Lombok builder, through setters
 * after the empty constructor, or through the twelve-argument constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
				{"feedbackId", "inputType", "question", "subQuestion", "answer", "pilotName", "pilotCode", "PilotTrackingId",
								"VehicleNodeTrackingId", "vehicleNumber", "pilotParentHub", "submissionTimeStamp"})))
@NoArgsConstructor
@Builder
public class FeedbackReportDto {

  Long feedbackId;

  String inputType;

  String question;

  String subQuestion;

  String answer;

  String pilotName;

  String pilotCode;

  // These capitalised names match the ConstructorProperties entries exactly, so a field and its
  // entry must be renamed together.
  String PilotTrackingId;

  String VehicleNodeTrackingId;

  String vehicleNumber;

  String pilotParentHub;

  Long submissionTimeStamp;

}
