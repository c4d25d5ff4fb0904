package com.dortavik.prime.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Asks billing to delete the trip book of a deleted trip, keyed by journey id.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteTripBook extends BaseMessage {

  private Long journeyId;
}
