/*
 * Maps pilot_app_notification_template. For each notification type and language it holds an SMS
 * template and a push notification template, plus integer flags for the two channels.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "pilot_app_notification_template")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotAppNotificationTemplate extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "notification_type")
  @Enumerated(EnumType.STRING)
  private PilotAppNotificationType notificationType;

  /**
   * Language is a free string here, unlike the SupportedLanguage enum used by the display template
   * entity, so any value the column holds loads without checking.
   */
  @Column(name = "language")
  private String language;

  @Column(name = "sms_template")
  private String smsTemplate;

  @Column(name = "push_notification_template")
  private String pushNotificationTemplate;

  /**
   * The flags are Integer, not Boolean, so the reader decides which values mean enabled, and null
   * is possible as well.
   */
  @Column(name = "enable_sms")
  private Integer enableSms;

  @Column(name = "enable_fcm")
  private Integer enableFcm;

}
