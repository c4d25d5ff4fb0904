package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.common.dto.events.PrimeBaseEvent;

/**
 * The PrimeEventPushService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.PrimeEventPushService
 * extends it, so the one implementation serves both.
 */
public interface PrimeEventPushService {
  void postEventAsync(String trip, PrimeBaseEvent event, boolean isCompressionEnabled);
}
