/*
 * Carries the inputs for a ticket: metadata entries, ticket types and stages, a creation timestamp
 * and a list of required metadata keys, with Lombok generating the accessors, the builder and
 * toString.
 */
package com.dortavik.prime.tracking.pilot.common;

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
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class TicketInputInfoDto {
  private Map<String, String> metadata;
  private List<String> ticketTypes;
  private List<String> ticketStages;
  private Long ticketCreationTimestamp;
  private List<String> requiredMetadataKeys;
}
