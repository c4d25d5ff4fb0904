/*
 * Records one notification message sent to a user as a row of xmpp_notification_log. Each row
 * holds the message id, sender, payload text, and the sent, received and expiry times. The
 * four-argument constructor builds the entry at send time. The received and expiry times start
 * null and are filled in later through their setters. The empty constructor lets JPA create
 * instances when loading rows.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "xmpp_notification_log")
public class XmppMessageLog {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "user_id")
  private Long userId;

  @Column(name = "message_id")
  private String messageId;

  @Column(name = "sent_time")
  private DateTime sentDateTime;

  @Column(name = "received_time")
  private DateTime receivedDateTime;

  @Column(name = "expiry_time")
  private DateTime expiryDateTime;

  @Column(name = "sender_id")
  private String senderId;

  @Column(name = "payload")
  private String payload;

  /**
   * The payload map is stored as the text from its toString(), and a null map throws
   * NullPointerException here. sentDateTime is taken from the system clock in the default time
   * zone when the object is built, not when it is saved.
   */
  public XmppMessageLog(Long userId,
      String messageId, String senderId,
      Map payload) {
    this.userId = userId;
    this.messageId = messageId;
    this.senderId = senderId;
    this.payload = payload.toString();
    sentDateTime = new DateTime();
  }

  public Long getId() {
    return id;
  }

  public Long getUserId() {
    return userId;
  }

  public String getMessageId() {
    return messageId;
  }

  public DateTime getSentDateTime() {
    return sentDateTime;
  }

  public DateTime getReceivedDateTime() {
    return receivedDateTime;
  }

  public DateTime getExpiryDateTime() {
    return expiryDateTime;
  }

  public String getSenderId() {
    return senderId;
  }

  public String getPayload() {
    return payload;
  }

  public void setId(final Long id) {
    this.id = id;
  }

  public void setUserId(final Long userId) {
    this.userId = userId;
  }

  public void setMessageId(final String messageId) {
    this.messageId = messageId;
  }

  public void setSentDateTime(final DateTime sentDateTime) {
    this.sentDateTime = sentDateTime;
  }

  public void setReceivedDateTime(final DateTime receivedDateTime) {
    this.receivedDateTime = receivedDateTime;
  }

  public void setExpiryDateTime(final DateTime expiryDateTime) {
    this.expiryDateTime = expiryDateTime;
  }

  public void setSenderId(final String senderId) {
    this.senderId = senderId;
  }

  public void setPayload(final String payload) {
    this.payload = payload;
  }

  /**
   * All fields start null here, and JPA fills them from the row.
   */
  public XmppMessageLog() {
  }
}
