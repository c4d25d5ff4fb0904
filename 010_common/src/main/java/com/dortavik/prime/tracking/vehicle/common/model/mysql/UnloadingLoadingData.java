/*
 * Maps a read-only table of loading and unloading charges, keyed by vehicle type, client warehouse
 * and a loading-or-unloading flag. Each row gives a charge type, an optional unit and quantity,
 * the charge, and extra charges, and because the entity is immutable, Hibernate writes no updates
 * for changes made through the setters.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.ChargeType;
import com.dortavik.prime.tracking.vehicle.common.enums.UnitName;
import com.dortavik.prime.tracking.vehicle.common.enums.LoadingUnloadingFlag;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Immutable;

@Entity
@Table(name = "unloading_loading_data")
@Getter
@Setter
@ToString
@Immutable
public class UnloadingLoadingData {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "vehicle_type", nullable = false)
  private String vehicleType;

  @Column(name = "client_warehouse_id", nullable = false)
  private Integer clientWarehouseId;

  /**
   * Enum columns here are stored by constant name, so renaming a constant stops existing rows from
   * mapping.
   */
  @Column(name = "loading_unloading_flag", nullable = false)
  @Enumerated(EnumType.STRING)
  private LoadingUnloadingFlag loadingUnloadingFlag;

  @Column(name = "charge_type", nullable = false)
  @Enumerated(EnumType.STRING)
  private ChargeType chargeType;

  @Column(name = "unit_name")
  @Enumerated(EnumType.STRING)
  private UnitName unitName;

  @Column(name = "quantity")
  private Long quantity;

  /**
   * This column is required, while lr_charges may be null and other_charges is kept as text.
   */
  @Column(name = "charge", nullable = false)
  private Double charge;

  @Column(name = "lr_charges")
  private Double lrCharges;

  @Column(name = "other_charges")
  private String otherCharges;

  @Column(name = "is_reimbursed")
  private Boolean isReimbursed;

  @Column(name = "is_active", nullable = false)
  private Boolean isActive;

}
