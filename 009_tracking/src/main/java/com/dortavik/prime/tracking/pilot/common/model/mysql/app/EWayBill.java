/*
 * Record of an e-way bill request tied to a vnt_id and a journey. It holds the bill number, the
 * scanned string, the request status, the ticket type, the raw response text, an expiry value, the
 * from and to cwh values, a manual confirm value and a transaction reference.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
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
@Table(name = "eway_bill")
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EWayBill extends AbstractEntity {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vnt_id")
  private Long vntId;

  @Column(name = "journey_id")
  private Long journeyId;

  @Column(name = "eway_bill_number")
  private String ewayBillNumber;

  @Column(name = "ewb_scan_string")
  private String ewbScanString;

  /**
   * Both enum columns are stored by constant name, so renaming a constant breaks reading existing
   * rows.
   */
  @Column(name = "eway_bill_status")
  @Enumerated(EnumType.STRING)
  private EwayBillRequestStatusType ewayBillStatus;

  @Column(name = "ticket_type")
  @Enumerated(EnumType.STRING)
  private EWayBillGeneratedTicketType ticketType;

  /**
   * The response is kept as raw text and is not parsed here.
   */
  @Column(name = "ewb_response")
  private String ewbResponse;

  /**
   * A plain Long rather than a DateTime, so DateTimeConverter does not apply to it and this class
   * does not fix its unit.
   */
  @Column(name = "ewb_expiry_time_stamp")
  private Long ewbExpiryTimeStamp;

  @Column(name = "from_cwh")
  private String fromCwh;

  @Column(name = "to_cwh")
  private String toCwh;

  /**
   * A String, not a Boolean, and its values are not checked here.
   */
  @Column(name = "manual_confirm")
  private String manualConfirm;

  @Column(name = "transaction_ref")
  private String transactionRef;

}
