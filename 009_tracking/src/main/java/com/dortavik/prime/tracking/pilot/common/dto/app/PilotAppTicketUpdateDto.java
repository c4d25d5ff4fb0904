/*
 * Carries one ticket update for the pilot app: the generated ticket id, user and vnt ids, alert
 * type, message and alert status, built by the builder, all-args constructor or setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.enums.AlertType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Setter @Getter @ToString
@AllArgsConstructor @NoArgsConstructor
public class PilotAppTicketUpdateDto {
  private String generatedTicketId;
  private String userId;
  private String vntId;
  private AlertType alertType;
  private String message;
  private String alertStatus;
}
