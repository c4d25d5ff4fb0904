/*
 * Holds criteria for selecting tickets: a type, a generator key and ids, metadata keys mapped to
 * lists of values, and lists of stages and states, with Lombok accessors, builder, constructors
 * and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.util.List;
import java.util.Map;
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
public class TicketDataFilterDto {

  private String ticketType;
  private String generatorTicketKey;
  private List<Long> generatorTicketIds;
  private Map<String, List<String>> metadataFilter;
  private List<String> ticketStages;
  private List<String> ticketStates;
}
