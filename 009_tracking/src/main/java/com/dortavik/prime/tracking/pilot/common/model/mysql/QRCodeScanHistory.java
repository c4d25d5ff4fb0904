/*
 * Maps a row of qr_code_scan_history, recording a scanning user's id, the scan time and a QR code
 * id.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@Table(name = "qr_code_scan_history")
public class QRCodeScanHistory extends AbstractEntity {

  private static final long serialVersionUID = 1654060144685L;

  /**
   * IDENTITY takes the id from the database's auto-increment, so the row is inserted as soon as it
   * is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "scanned_by_user_id")
  private Long scannedByUserId;

  @Column(name = "scan_timestamp")
  private DateTime scanTimestamp;

  /**
   * Holds the QRCode id as a plain number rather than a JPA association.
   */
  @Column(name = "qr_code_id")
  private Long qrCodeId;
}
