/*
 * Groups a start and end time, a frequency, a total value and a list of long details; fields are
 * package-private, with public Lombok accessors, builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.chatbot;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class PilotPenaltyChatbotDto {

  Long startTime;

  Long endTime;

  Integer frequency;

  Integer totalValue;

  List<Long> details;

}
