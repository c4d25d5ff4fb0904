package com.dortavik.prime.tracking.pilot.common.service.whatsapp;

public interface WhatsappNotificationService {
}
