/*
 * Extends the common event push contract with an asynchronous post that takes a trip string and a
 * flag to compress the event.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;

public interface PrimeEventPushService extends com.dortavik.prime.tracking.common.service.PrimeEventPushService {
  void postEventAsync(String trip, PrimeBaseEvent event, boolean isCompressionEnabled);
}
