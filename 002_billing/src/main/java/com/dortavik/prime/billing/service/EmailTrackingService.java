package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.entity.mysql.EmailTracking;
import com.dortavik.prime.billing.enums.EmailType;

import java.util.List;

/**
 * Contract behind the email scheduler. scheduleEmail records an email of a type for a trip book,
 * getUnsentEmailsByType supplies the scheduler's batch, and sendEmails sends that batch.
 */
public interface EmailTrackingService {

  void scheduleEmail(Long tripBookId, EmailType type);

  List<EmailTracking> getUnsentEmailsByType(EmailType type);

  void save(List<EmailTracking> emailTrackings);

  void sendEmails(List<EmailTracking> emailTrackings);
}
