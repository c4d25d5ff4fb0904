/*
 * Maps a named, described charge amount attached to a trip book, and the many-to-one link allows
 * many rows per trip book. It carries no logic beyond the lifecycle callback, which after each
 * insert or update copies the trip book's id as text into the inherited owner asset id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;

import java.math.BigDecimal;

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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "other_charge_detail")
@Auditable
public class OtherChargeDetail extends OwnerWiseAuditableEntity {

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = -3649285369162252355L;

  /**
   * Cascade excludes remove, so deleting a charge row leaves its trip book in place.
   */
  @ManyToOne(
      fetch = FetchType.LAZY,
      cascade = {
        CascadeType.PERSIST,
        CascadeType.MERGE,
        CascadeType.REFRESH,
        CascadeType.DETACH
      })
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Column(name = "name")
  private String name;

  @Column(name = "description")
  private String description;

  @Column(name = "charges")
  private BigDecimal charges;

  /**
   * Runs after the row is written, so tripBook must be set and must already hold an id. A missing
   * trip book or id makes the callback throw.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId() {
    this.setOwnerAssetId(this.tripBook.getId().toString());
  }
}
