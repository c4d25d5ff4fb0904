/*
 * Maps one detention rate slab, a from-to range with its rate, owned by a TripDetentionDetail
 * through trip_detention_id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Entity
@Table(name = "detention_slab_detail")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class DetentionSlabDetail {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "time_from")
  private Integer from;

  @Column(name = "time_to")
  private Integer to;

  @Column(name = "rates")
  private BigDecimal rates;

  /**
   * Persist, merge, refresh and detach on a slab reach the parent detention detail, but remove
   * does not; JsonIgnore keeps the parent out of JSON output.
   */
  @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_detention_id", nullable = false)
  @JsonIgnore
  private TripDetentionDetail tripDetentionDetail;

  /**
   * Leaves the id unset, so saving the copy inserts a new row; the parent is shared by reference
   * and the BigDecimal rate is immutable.
   */
  public static DetentionSlabDetail copy(DetentionSlabDetail detail) {
    return DetentionSlabDetail.builder()
        .tripDetentionDetail(detail.getTripDetentionDetail()).from(detail.getFrom())
        .to(detail.getTo()).rates(detail.getRates()).build();
  }
}
