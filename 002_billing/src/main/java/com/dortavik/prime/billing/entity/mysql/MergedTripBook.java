/*
 * JPA entity for the merged_trip_book table that pairs a forward trip book with a return trip book
 * by their ids. After each insert or update, it copies the forward id into the inherited owner
 * asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Table(name = "merged_trip_book")
@Entity
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Auditable
public class MergedTripBook extends OwnerWiseAuditableEntity {

  @Column(name = "forward_trip_book_id")
  private Long forwardTripBookId;

  @Column(name = "return_trip_book_id")
  private Long returnTripBookId;

  /**
   * Runs after the row is written. forwardTripBookId must be non-null at that point, because its
   * toString text becomes the owner asset id; for example, id 42 gives "42".
   */
  @PostUpdate
  @PostPersist
  void setOwnerAssetId() {
    setOwnerAssetId(this.getForwardTripBookId().toString());
  }

}
