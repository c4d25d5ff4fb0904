/*
 * Holds the display text and button text of a reminder, set through setters or the two-argument
 * constructor in field order.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class PendingAcknowledgementTicketClosureReminderDto {

  String displayText;
  String buttonText;
}
