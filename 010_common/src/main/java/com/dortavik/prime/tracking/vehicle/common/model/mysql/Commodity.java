/*
 * Read-only lookup entity for the commodities table, with a null-safe name accessor.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "commodities")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class Commodity {

  /**
   * No generator is declared, so the caller must assign the id.
   */
  @Id
  private Long id;

  @Column(name = "commodity")
  private String commodity;

  /**
   * Returns null instead of throwing when no commodity is given.
   */
  public static String getCommodity(Commodity commodity) {
    return null != commodity ? commodity.commodity : null;
  }

}
