// Stand-in for the maker's finance library: sends mail through the configured mail server (spring.mail.*) (only the members this project calls).
package com.dortavik.finance.service.abstracts;

import java.util.Arrays;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class EmailService {

  private final ObjectProvider<JavaMailSender> mailSender;

  public EmailService(ObjectProvider<JavaMailSender> mailSender) {
    this.mailSender = mailSender;
  }

  /**
   * Mails the text to the comma separated recipients. Returns false, sending nothing, when no mail
   * server is configured.
   */
  public boolean sendEmail(String recipients, String subject, String text) {
    JavaMailSender sender = mailSender.getIfAvailable();
    if (sender == null) {
      log.warn("No mail server configured; mail '{}' to {} not sent", subject, recipients);
      return false;
    }
    SimpleMailMessage message = new SimpleMailMessage();
    message.setTo(Arrays.stream(recipients.split(",")).map(String::trim).toArray(String[]::new));
    message.setSubject(subject);
    message.setText(text);
    sender.send(message);
    return true;
  }
}
