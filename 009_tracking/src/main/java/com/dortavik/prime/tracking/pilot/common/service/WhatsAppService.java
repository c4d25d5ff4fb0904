package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.whatsapp.WhatsAppTripTrackingDto;

/**
 * The whats app service, implemented by WhatsAppServiceImpl.
 */
public interface WhatsAppService {
  WhatsAppTripTrackingDto getPilotStatus(String contactNumber, Long userId);
}
