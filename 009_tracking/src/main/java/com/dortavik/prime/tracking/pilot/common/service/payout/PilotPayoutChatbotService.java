/*
 * Declares the chatbot payout queries for one pilot: the most recent payout details, plus recent
 * penalty, trip and cashbook debit summaries, each returned as a ChatbotMonthlyPerformanceDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotMonthlyPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;

import java.util.List;
import java.util.Map;

public interface PilotPayoutChatbotService {
  /**
   * This function get most recent payout details of given pilotId.
   * @param pilotId id of the pilot
   */
  ChatbotPayoutDetailsDto getMostRecentPayoutDetails(Long pilotId) throws Exception;

  /**
   * Picks one PilotPayout from the list using each payout's transactions, which are looked up by
   * payout id in the map.
   */
  PilotPayout getMostRecentPayoutByTransactionStatus(List<PilotPayout> payouts,Map<Long,List<PilotPayoutTransaction>> payoutIdTransactionMap);

  /**
   * The penalty summary is the only one that takes a language.
   */
  ChatbotMonthlyPerformanceDto getRecentPenaltyDetailsForChatBot(Long pilotId, String language);

  ChatbotMonthlyPerformanceDto getRecentTripDetailsForChatBot(Long pilotId);

  ChatbotMonthlyPerformanceDto getRecentCashbookDebitsForChatBot(Long pilotId);

}
