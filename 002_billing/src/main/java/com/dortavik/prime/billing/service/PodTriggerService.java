/*
 * Declares adding journeys for a POD trigger by a list of journey ids, a single journey id or a
 * list of trip books, and sending triggers for a given status.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.PodTriggerStatus;

import java.util.List;

public interface PodTriggerService {
  void addJourneyIdsForTrigger(List<String> journeyIds);

  void addTripBooksForTrigger(List<TripBook> tripBooks);

  void addJourneyIdForTrigger(String journeyId);

  void sendTriggerWithStatus(PodTriggerStatus status);
}
