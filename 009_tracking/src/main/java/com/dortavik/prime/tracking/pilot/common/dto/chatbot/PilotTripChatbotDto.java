/*
 * Same shape as the penalty summary: time bounds, a frequency, a total and long details, with
 * package-private fields exposed through Lombok accessors, builder and constructors.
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
public class PilotTripChatbotDto {

  Long startTime;

  Long endTime;

  Integer frequency;

  Integer totalValue;

  List<Long> details;

}
