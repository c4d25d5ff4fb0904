/*
 * JPA entity for one fuel pump row in table fuel_pump_2: codes, location, payment terms and
 * price/benefit figures, plus audit columns. Lombok generates the getters, setters, constructors
 * and builder, and Envers keeps a revision history of changes. The persistence provider calls two
 * lifecycle hooks: one fills the creation fields on first insert, the other refreshes the update
 * timestamp on every update.
 */
package com.dortavik.prime.dataportal.common.models;

import com.dortavik.prime.dataportal.common.enums.PaymentMode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Entity
@Getter
@Setter
@ToString
@Audited
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Table(name = "fuel_pump_2")
public class FuelPump {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pump_code")
  private String pumpCode;

  @Column(name = "site_code")
  private String siteCode;

  @Column(name = "ou_code")
  private String ouCode;

  @Column(name = "vendor_name")
  private String vendorName;

  @Column(name = "longitude")
  private Double longitude;

  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "radius_meter")
  private Double radiusMeter;

  /**
   * Stored as the constant's name, so renaming a PaymentMode constant leaves existing rows
   * unreadable, while reordering the constants is harmless.
   */
  @Column(name = "payment_mode")
  @Enumerated(EnumType.STRING)
  private PaymentMode paymentMode;

  @Column(name = "address")
  private String address;

  @Column(name = "city")
  private String city;

  @Column(name = "state_code")
  private String stateCode;

  @Column(name = "responsible_pitstop_id")
  private Long responsiblePitstopId;

  @Column(name = "fuel_price")
  private Double fuelPrice;

  @Column(name = "normalized_fuel_price")
  private Double normalizedFuelPrice;

  @Column(name = "is_soltron_available")
  private Boolean isSoltronAvailable;

  @Column(name = "discount")
  private Double discount;

  @Column(name = "credit_period")
  private Long creditPeriod;

  @Column(name = "credit_benefit_factor")
  private Double creditBenefitFactor;

  @Column(name = "credit_benefit")
  private Double creditBenefit;

  @Column(name = "loyalty_point_factor")
  private Double loyaltyPointFactor;

  @Column(name = "loyalty_point")
  private Double loyaltyPoint;

  @Column(name = "cashback_factor")
  private Double cashbackFactor;

  @Column(name = "cashback")
  private Double cashback;

  @Column(name = "merchant_id")
  private String merchantId;

  @Column(name = "max_detour_meters")
  private Long maxDetourMeters;

  @Column(name = "contract_status")
  private String contractStatus;

  @Column(name = "site_expense_active")
  private Boolean siteExpenseActive;

  @Column(name = "expire_timestamp")
  private DateTime expireTimestamp;

  @Column(name = "is_available")
  private Boolean isAvailable;

  @Column(name = "created_timestamp", nullable = false)
  protected DateTime createdTimestamp;

  /**
   * Excluded from optimistic locking, so a change to this field or to lastUpdatedBy alone does not
   * count as a versioned modification.
   */
  @Column(name = "last_updated_timestamp", nullable = false)
  @OptimisticLock(excluded = true)
  protected DateTime lastUpdatedTimestamp;

  @Column(name = "created_by")
  protected Long createdBy;

  @Column(name = "last_updated_by")
  @OptimisticLock(excluded = true)
  protected Long lastUpdatedBy;

  @Column(name = "is_active", nullable = false)
  protected Boolean isActive;

  /**
   * Runs before the first insert and overwrites any createdTimestamp the caller set, so a value
   * passed to the builder is discarded.
   */
  @PrePersist
  protected void onCreate() {
    createdTimestamp = DateTime.now();
    // Reuses the same instant so both timestamps are equal on a new row and the non-null column is
    // filled.
    lastUpdatedTimestamp = createdTimestamp;
    // A builder call that never sets isActive leaves it null, and the row is saved as true; an
    // explicit false is kept.
    isActive = (null == isActive) ? true : isActive;
  }

  /**
   * Runs only on updates of an already persisted row, never on the first insert.
   */
  @PreUpdate
  protected void onUpdate() {
    lastUpdatedTimestamp = DateTime.now();
  }

}
