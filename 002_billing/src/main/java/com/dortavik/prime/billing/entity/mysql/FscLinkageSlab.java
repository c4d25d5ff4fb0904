package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.finance.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.prime.billing.dto.SlabDTO;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One slab of a fuel linkage: the rate that applies while the diesel change lies between from and
 * to. Belongs to a fuel surcharge detail.
 */
@Table(name = "fsc_linkage_slab")
@Entity
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "fuelSurchargeDetail")
public class FscLinkageSlab extends BaseAuditableEntity {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "fuel_surcharge_id", nullable = false)
  @JsonIgnore
  private FuelSurchargeDetail fuelSurchargeDetail;

  @Column(name = "slab_from")
  private BigDecimal from;

  @Column(name = "slab_to")
  private BigDecimal to;

  @Column(name = "rate")
  private BigDecimal rate;

  /**
   * The DTO's value becomes the slab's rate; from and to carry over.
   */
  public FscLinkageSlab(FuelSurchargeDetail fuelSurchargeDetail, SlabDTO slabDTO) {
    this.fuelSurchargeDetail = fuelSurchargeDetail;
    this.from = slabDTO.getFrom();
    this.to = slabDTO.getTo();
    this.rate = slabDTO.getValue();
  }
}
