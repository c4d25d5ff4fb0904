/*
 * Wraps a single display text, reached through the generated getter, setter and one-argument
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PendingConversationFeedbackReminderDto {
  String displayText;
}
