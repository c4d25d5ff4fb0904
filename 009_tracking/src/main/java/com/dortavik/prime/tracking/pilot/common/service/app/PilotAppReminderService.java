package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PendingActionReminderDto;
import com.dortavik.prime.tracking.pilot.common.enums.chatbot.PilotFeedback;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;

/**
 * None of these calls takes a pilot id, yet each declares InvalidAccessTokenException, so the
 * pilot is resolved from the request token.
 */
public interface PilotAppReminderService {

  /** Fetches all pending actions, which are reminders for pilot to do some tasks
   *
   * @return PendingActionReminderDto
   * @throws InvalidAccessTokenException If invalid token is sent in the request
   */
  PendingActionReminderDto getAllPendingActions() throws InvalidAccessTokenException;

  void saveHelplineConversationFeedback(
      PilotFeedback pilotFeedback)
      throws InvalidAccessTokenException;

  /**
   * Takes no arguments and returns nothing. Only a thrown exception tells the caller it failed.
   */
  void closedTicketsAcknowledge() throws InvalidAccessTokenException;
}
