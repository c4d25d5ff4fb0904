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

@Entity
@Table(name = "client_custom_field_detail")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Auditable
@Builder
public class ClientCustomFieldDetail extends OwnerWiseAuditableEntity {

  /**
   * Persist, merge, refresh and detach on this detail also reach the owning TripBook; remove does
   * not.
   */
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
   * Keeps the same id and active flag, so the copy still refers to the same row. Empty name or
   * value strings are left null instead of copied. TripBook is shared by reference.
   */
  public ClientCustomFieldDetail(ClientCustomFieldDetail copyDetail) {
    super();
    setId(copyDetail.getId());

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
    this.setTripBook(copyDetail.getTripBook());
  }

  /**
   * Runs after insert and update. tripBook and its id must be non-null here, or this throws.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    setOwnerAssetId(tripBook.getId().toString());
  }
}
