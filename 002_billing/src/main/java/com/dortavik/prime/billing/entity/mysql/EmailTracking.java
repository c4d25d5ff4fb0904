/*
 * JPA entity for the email_tracking table that records, for a trip book id, which email type it
 * concerns, whether it was sent and when; audit columns come from BaseAuditableEntity, and Lombok
 * adds accessors, builder and constructors.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.prime.billing.enums.EmailType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "email_tracking")
public class EmailTracking extends BaseAuditableEntity {

  /**
   * Plain id column rather than an association, so no TripBook is loaded or cascaded.
   */
  @Column(name = "trip_book_id")
  private Long tripBookId;

  /**
   * Stored as the constant's name, so renaming an EmailType constant breaks existing rows.
   */
  @Column(name = "email_type")
  @Enumerated(EnumType.STRING)
  private EmailType emailType;

  @Column(name = "email_sent")
  private Boolean emailSent;

  @Column(name = "email_sent_timestamp")
  private DateTime emailSentTimestamp;

}
