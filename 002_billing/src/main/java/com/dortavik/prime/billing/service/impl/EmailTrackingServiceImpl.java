/*
 * Records fuel-surcharge emails to be sent per trip book and later sends them to each client's
 * manager. scheduleEmail stores an unsent EmailTracking row, and getUnsentEmailsByType returns the
 * active unsent rows of one type as the list sendEmails takes. sendEmails mails each row's manager
 * and saves all rows back, with the sent flag and time set on those that went out.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.dtos.ClientDTO;
import com.dortavik.finance.service.abstracts.EmailService;
import com.dortavik.prime.billing.client.CmsServiceClient;
import com.dortavik.prime.billing.entity.mysql.EmailTracking;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.EmailType;
import com.dortavik.prime.billing.repository.mysql.EmailTrackingRepository;
import com.dortavik.prime.billing.service.EmailTrackingService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmailTrackingServiceImpl implements EmailTrackingService {

  private static final Logger log = LoggerFactory.getLogger(EmailTrackingServiceImpl.class);

  @Autowired
  private EmailTrackingRepository emailTrackingRepository;

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private EmailService emailService;

  @Autowired
  private CmsServiceClient cmsServiceClient;

  /**
   * Comma-separated manager addresses to skip; entries are compared exactly as written, so spaces
   * around an address stay part of it.
   */
  @Value("${email.exclusion.list}")
  private String mailExclusionList;

  /**
   * When false, the exclusion list is ignored and every manager is mailed.
   */
  @Value("${email.exclusion.list.enabled}")
  private boolean mailExclusionListEnabled;

  /**
   * The subject takes the client name; the body takes manager name, trip book id and fuel
   * surcharge total, in that order.
   */
  private static final String SUBJECT = "Client %s";
  private static final String BODY = " Manager Name : %s \n TripBookId : %s \n Amount : %s \n"
      + " Regards \n Sam Carter";

  @Override
  @Transactional
  public void scheduleEmail(Long tripBookId, EmailType emailType) {
    log.info("Scheduling email for tripBookId {} emailType {}",
        tripBookId, emailType);

    // New rows start unsent, which is what makes them appear in getUnsentEmailsByType.
    save(EmailTracking.builder()
        .tripBookId(tripBookId)
        .emailType(emailType)
        .emailSent(Boolean.FALSE)
        .build());
  }

  @Override
  public List<EmailTracking> getUnsentEmailsByType(EmailType emailType) {
    return emailTrackingRepository.findByEmailTypeAndEmailSentAndIsActiveIsTrue(emailType, false);
  }

  /**
   * Mails each tracked trip book's fuel surcharge to the manager of its client (from CMS) and marks
   * the tracking sent once the mail went out; a manager on the enabled exclusion list gets none.
   */
  @Override
  public void sendEmails(List<EmailTracking> emailTrackings) {
    List<String> excludedRecipients = Arrays.asList(mailExclusionList.split(","));
    for (EmailTracking emailTracking : emailTrackings) {
      TripBook tripBook = tripBookService.getTripBookEntryById(emailTracking.getTripBookId());
      ClientDTO client = cmsServiceClient.getClientByCode(tripBook.getServiceType().name(),
          tripBook.getTripClientCode()).getResponse();
      if (mailExclusionListEnabled && excludedRecipients.contains(client.getManagerEmail())) {
        log.info("Not mailing excluded {} for tripBookId {}", client.getManagerEmail(), tripBook.getId());
        continue;
      }
      // Only a send that returns true marks the row; a failed or excluded row stays unsent and
      // comes back in the next unsent query.
      if (emailService.sendEmail(client.getManagerEmail(), String.format(SUBJECT, client.getName()),
          String.format(BODY, client.getManagerName(), tripBook.getId(),
              tripBook.getFuelSurchargeDetail().getTotal()))) {
        emailTracking.setEmailSent(Boolean.TRUE);
        emailTracking.setEmailSentTimestamp(DateTime.now());
      }
    }
    // Saves the whole list in one batch after the loop, with skipped and failed rows written back
    // unchanged.
    save(emailTrackings);
  }

  private void save(EmailTracking emailTracking) {
    emailTrackingRepository.save(emailTracking);
  }

  @Override
  public void save(List<EmailTracking> emailTrackings) {
    emailTrackingRepository.saveAll(emailTrackings);
  }

}
