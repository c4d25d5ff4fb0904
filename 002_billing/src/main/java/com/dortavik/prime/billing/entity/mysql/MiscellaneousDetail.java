/*
 * Stores a free-form name/value pair attached to a trip book. After each insert or update, the
 * owning trip book's id is recorded as the owner asset id, and copy makes an unsaved duplicate.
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

@Table(name="miscellaneous_detail")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Entity
@Auditable
public class MiscellaneousDetail extends OwnerWiseAuditableEntity {

  /**
   * Unlike the loading/unloading copy, this keeps the same trip book reference. The id is not
   * copied, so saving the result inserts a new row under that trip book.
   */
  public static MiscellaneousDetail copy(MiscellaneousDetail miscellaneousDetail) {
    return MiscellaneousDetail.builder()
        .tripBook(miscellaneousDetail.getTripBook()).fieldName(miscellaneousDetail.getFieldName())
        .fieldValue(miscellaneousDetail.getFieldValue()).build();
  }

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
   * Needs a trip book with a non-null id whenever the entity is saved or updated.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }
}
