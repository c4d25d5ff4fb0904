/*
 * Declares sending one text message to one phone number.
 */
package com.dortavik.prime.tracking.pilot.common.service;

public interface SmsService {

  void sendSms(String phoneNumber, String message);
}
