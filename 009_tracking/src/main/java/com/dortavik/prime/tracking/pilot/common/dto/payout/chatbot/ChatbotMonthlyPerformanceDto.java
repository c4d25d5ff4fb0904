/*
 * Describes performance over a time window from startTime to endTime, with a frequency count, a
 * total value, a distance and a details collection; Lombok supplies the builder, constructors and
 * accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class ChatbotMonthlyPerformanceDto {

  private DateTime startTime;
  private DateTime endTime;
  private Integer frequency;
  private Integer totalValue;
  /**
   * Raw Collection, so element types are not checked and readers must cast each element.
   */
  private Collection details;
  private Double distance;
}
