/*
 * Records a scanned document against a trip book, with many rows allowed per trip book. Each row
 * holds where the document is stored, whether it is available, and when it was uploaded,
 * dispatched and received. A copy constructor duplicates the document fields, and after each
 * insert or update a callback sets the inherited owner asset id from the trip book's id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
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
@Table(name = "scanned_document_detail")
@Auditable
public class ScannedDocumentDetail extends OwnerWiseAuditableEntity {

  /**
   * Cascades every operation except remove, so deleting a document row leaves its trip book intact.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Column(name = "document_id")
  private Long documentId;

  @Column(name = "document_name")
  private String documentName;

  @Column(name = "is_available")
  private Boolean isAvailable;

  @Column(name = "uploaded_timestamp")
  private DateTime uploadedTimestamp;

  @Column(name = "dispatched_timestamp")
  private DateTime dispatchedTimestamp;

  @Column(name = "received_timestamp")
  private DateTime receivedTimestamp;

  @Column(name = "description")
  private String description;

  @Column(name = "document_url")
  private String documentUrl;

  @Column(name = "gr_number")
  private String grNumber;

  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    // Needs tripBook and its id present when the write completes; otherwise the toString chain
    // throws.
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }
  
  /**
   * Copies only the fields declared in this class and shares the trip book reference. Unlike the
   * PodCustomFieldDetail copy constructor, it does not copy the id, audit fields, version number
   * or active flag, so the result keeps whatever values the base class gives them. The Joda
   * DateTime values are shared as they are, which works because DateTime is immutable.
   */
  public ScannedDocumentDetail(ScannedDocumentDetail scannedDocumentDetail) {
    this.tripBook = scannedDocumentDetail.getTripBook();
    this.documentId = scannedDocumentDetail.getDocumentId();
    this.documentName = scannedDocumentDetail.getDocumentName();
    this.isAvailable = scannedDocumentDetail.getIsAvailable();
    this.uploadedTimestamp = scannedDocumentDetail.getUploadedTimestamp();
    this.dispatchedTimestamp = scannedDocumentDetail.getDispatchedTimestamp();
    this.receivedTimestamp = scannedDocumentDetail.getReceivedTimestamp();
    this.description = scannedDocumentDetail.getDescription();
    this.documentUrl = scannedDocumentDetail.getDocumentUrl();
    this.grNumber = scannedDocumentDetail.getGrNumber();
  }
}
