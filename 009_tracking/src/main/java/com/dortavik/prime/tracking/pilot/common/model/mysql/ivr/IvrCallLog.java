/*
 * Maps a row of ivr_call_log to a JPA entity that records one phone call, tied to a duty and a
 * pilot by id. It holds call identifiers, a phone number, duration, start time, status text, an
 * action flag, a processing status and the time it was saved. Instances come from the builder or
 * from the empty constructor that JPA needs, since @AllArgsConstructor suppresses Java's default
 * one.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.ivr;

import com.dortavik.prime.tracking.pilot.common.enums.IvrCallStatus;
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
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@Entity
@Table(name = "ivr_call_log")
@AllArgsConstructor
@ToString
public class IvrCallLog extends AbstractEntity {

    private static final long serialVersionUID = 1654060144731L;

    /**
     * IDENTITY lets the database assign the key on insert, so id stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "duty_id")
    private Long dutyId;

    @Column(name = "pilot_id")
    private Long pilotId;

    @Column(name = "sid")
    private Long sid;

    @Column(name = "caller_id")
    private Long callerId;

    @Column(name = "phone_no")
    private Long phoneNo;

    @Column(name = "duration")
    private Integer duration;


    @Column(name = "start_time")
    private String startTime;

    @Column(name = "status")
    private String status;

    @Column(name = "action")
    private Boolean action;

    @Column(name = "call_process_status")
    @Enumerated(EnumType.STRING)
    private IvrCallStatus ivrCallStatus;

    @Column(name = "save_timestamp")
    private DateTime saveTimestamp;

    public IvrCallLog() {
    }
}
