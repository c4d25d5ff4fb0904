/*
 * Every twelve hours, fetches the fuel surcharge notification emails that the tracking service
 * reports as unsent and passes that batch back to the same service for sending. The bean keeps
 * nothing between runs: each run reads the unsent list afresh from the service.
 */
package com.dortavik.prime.billing.schedule;

import com.dortavik.prime.billing.entity.mysql.EmailTracking;
import com.dortavik.prime.billing.enums.EmailType;
import com.dortavik.prime.billing.service.EmailTrackingService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class EmailTrackingScheduler {

  @Autowired
  private EmailTrackingService emailTrackingService;

  @Value("${finance.aws.s3.secretKey}")
  private String s3SecretKey;

  @Value("${finance.aws.s3.accessKey}")
  private String s3AccessKey;

  /**
   * fixedDelay is in milliseconds, so 43,200,000 ms is 12 hours. It is counted from the end of the
   * previous run, so runs never overlap and a slow send pushes the next run later.
   */
  @Scheduled(fixedDelay = 43200000L)
  public void sendFuelSurchargeEmails() {
    log.info("Scheduler started: Sending emails for email type {}",
        EmailType.FUEL_SURCHARGE_NOTIFICATION);
    List<EmailTracking> emailTrackings =
        emailTrackingService.getUnsentEmailsByType(EmailType.FUEL_SURCHARGE_NOTIFICATION);
    // CollectionUtils.isEmpty treats null and an empty list alike, so sendEmails is only called
    // with at least one entry.
    if (CollectionUtils.isEmpty(emailTrackings)) {
      log.info("No emails to send for email type {}", EmailType.FUEL_SURCHARGE_NOTIFICATION);
      return;
    }
    emailTrackingService.sendEmails(emailTrackings);
  }
}
