/*
 * Maps whatsapp_notification_track rows, each tying a reference id and a notification type to the
 * time that notification was triggered.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.common.enums.WhatsappNotificationTrackEnum;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@ToString
@Table(name = "whatsapp_notification_track")
@AllArgsConstructor
@NoArgsConstructor
public class WhatsappNotificationTrack extends AbstractEntity {

    /**
     * With AUTO the persistence provider chooses how ids are generated, so the id stays null until
     * the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    @Column(name = "ref_id")
    private String refId;

    @Column(name = "trigger_timestamp")
    private DateTime triggerTimeStamp;

    /**
     * Saved as the constant's name, so rows written with a constant that is later renamed or
     * removed can no longer be read.
     */
    @Column(name = "notification_type")
    @Enumerated(EnumType.STRING)
    private WhatsappNotificationTrackEnum notificationTrackEnum;
}
