/*
 * Stores one named custom field value recorded against a trip book, with many rows allowed per
 * trip book. Besides the Lombok constructors and builder, a copy constructor rebuilds an instance
 * from another one. After each insert or update a lifecycle callback sets the inherited owner
 * asset id from the trip book's id.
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

import org.springframework.util.StringUtils;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pod_custom_field_detail")
@Auditable
public class PodCustomFieldDetail extends OwnerWiseAuditableEntity {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -3649285369162252355L;

  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Column(name = "field_name")
  private String fieldName;

  @Column(name = "field_value")
  private String fieldValue;
  
  /**
   * The copy keeps the id, active flag, audit fields and version number, so it stands for the
   * same row as the source rather than a new one.
   */
  public PodCustomFieldDetail(PodCustomFieldDetail copyDetail) {
    this.setId(copyDetail.getId());
    // Spring's isEmpty treats null and "" as empty, so an empty source name or value leaves this
    // field null. A whitespace-only value is still copied.
    if (!StringUtils.isEmpty(copyDetail.getFieldName())) {
      this.fieldName = copyDetail.getFieldName();
    }
    if (!StringUtils.isEmpty(copyDetail.getFieldValue())) {
      this.fieldValue = copyDetail.getFieldValue();
    }
    if (null != copyDetail.getLastUpdatedBy()) {
      this.setLastUpdatedBy(copyDetail.getLastUpdatedBy());
    }
    if (null != copyDetail.getUpdatedTimestamp()) {
      this.setUpdatedTimestamp(copyDetail.getUpdatedTimestamp());
    }

    this.setCreatedBy(copyDetail.getCreatedBy());
    this.setCreatedTimestamp(copyDetail.getCreatedTimestamp());
    this.setRecordVersionNumber(copyDetail.getRecordVersionNumber());
    this.setIsActive(copyDetail.getIsActive());
    // The trip book reference is shared with the source, not duplicated. The owner asset id is not
    // copied; the callback sets it again on the next write.
    this.setTripBook(copyDetail.getTripBook());
  }

  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    // Needs tripBook and its id to be non-null when the write completes, otherwise the call chain
    // throws.
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }
}
