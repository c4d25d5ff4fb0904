/*
 * Each call builds its own JavaMail session from freshly merged settings, composes a multipart
 * message and sends it synchronously with Transport.send. sendEmail first calls
 * getProfileSettings, which rereads the property files on every send. System properties are then
 * layered over those file values, and the built-in defaults apply last. No state is kept between
 * calls apart from the logger.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Sends a mail over SMTP as the given sender. The server comes from the settings mail.smtp.host
 * (default 127.0.0.1), mail.smtp.port (default 25) and mail.smtp.starttls.enable (default false):
 * a system property of that name, else the profile's property files that PropertySourceConfig
 * reads. The body is sent as HTML, with the file attached when one is given. Failures are logged,
 * not thrown.
 */
public final class MailUtils {

  private static final Logger log = LoggerFactory.getLogger(MailUtils.class);

  private MailUtils() {
  }

  public static void sendEmail(String from, String password, List<String> recipients,
      String subject, String body, File attachment) {
    Properties settings = getProfileSettings();
    Properties props = new Properties();
    props.put("mail.smtp.host",
        System.getProperty("mail.smtp.host", settings.getProperty("mail.smtp.host", "127.0.0.1")));
    props.put("mail.smtp.port",
        System.getProperty("mail.smtp.port", settings.getProperty("mail.smtp.port", "25")));
    props.put("mail.smtp.starttls.enable", System.getProperty("mail.smtp.starttls.enable",
        settings.getProperty("mail.smtp.starttls.enable", "false")));
    // Authentication is switched on exactly when a password is given; with a null password the
    // session gets no Authenticator at all.
    props.put("mail.smtp.auth", String.valueOf(password != null));
    // Session.getInstance creates a new session each time, so the properties of one send never
    // carry into the next.
    Session session = Session.getInstance(props, password == null ? null : new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        // The sender address also serves as the SMTP user name.
        return new PasswordAuthentication(from, password);
      }
    });
    try {
      MimeMessage message = new MimeMessage(session);
      message.setFrom(new InternetAddress(from));
      // Every recipient goes on the To line, so each sees all the others; a malformed address
      // throws AddressException, a MessagingException caught below.
      for (String recipient : recipients) {
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
      }
      message.setSubject(subject);
      MimeBodyPart text = new MimeBodyPart();
      text.setContent(body, "text/html; charset=utf-8");
      // The body is wrapped in a multipart even with no attachment, so the message is always
      // multipart/mixed.
      Multipart content = new MimeMultipart();
      content.addBodyPart(text);
      if (attachment != null) {
        MimeBodyPart file = new MimeBodyPart();
        file.attachFile(attachment);
        content.addBodyPart(file);
      }
      message.setContent(content);
      Transport.send(message);
    } catch (MessagingException | IOException e) {
      // A bad address, an unreachable server or an unreadable attachment all end here; the caller
      // gets no signal that nothing was sent.
      log.error("Could not send mail '{}' to {}", subject, recipients, e);
    }
  }

  private static Properties getProfileSettings() {
    // Only the system property is read, so a profile set solely through the environment is not
    // seen and "local" is used.
    String profile = System.getProperty("spring.profiles.active", "local");
    Properties settings = new Properties();
    try {
      // /etc/prime files load first and the profile's classpath files second; fillProperties
      // overwrites existing keys, so the classpath value wins for a key present in both.
      for (String location : new String[] {"file:/etc/prime/*.properties",
          String.format("classpath*:%s/*.primepanel.properties", profile)}) {
        // A new resolver is made per location; getResources expands the wildcard to every matching
        // resource.
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources(location)) {
          PropertiesLoaderUtils.fillProperties(settings, resource);
        }
      }
    } catch (IOException e) {
      // Loading stops at the failing resource, and whatever was read before it stays in settings
      // and is still used for the send.
      log.error("Could not read the mail settings of profile {}", profile, e);
    }
    return settings;
  }
}
