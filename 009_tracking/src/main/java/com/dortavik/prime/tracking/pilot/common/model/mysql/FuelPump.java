/*
 * JPA entity for one fuel pump row, holding its location, pricing and incentive columns, with
 * Lombok supplying accessors, a builder and both constructors. Through IPrimeNodeGeo it presents
 * itself as a geo node of type FUEL_PUMP, keyed by its generated id. The hand-written getFuelPrice
 * takes the place of the Lombok getter: it returns an effective price net of discount, credit
 * benefit, loyalty and cashback. getExistingFuelPrice returns the raw stored value. Equality rests
 * on the id, with a constant hash.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.PaymentMode;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNodeGeo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

@Entity
@Table(name = "fuel_pump_2")
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FuelPump extends AbstractEntity implements IPrimeNodeGeo {

  private static final long serialVersionUID = 1654060144666L;

  /**
   * The database identity column fills this on insert, so it is null until the entity is saved,
   * and equals depends on it.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pump_code")
  private String pumpCode;

  @Column(name = "vendor_name")
  private String vendorName;

  @Column(name = "longitude")
  private Double longitude;

  @Column(name = "latitude")
  private Double latitude;

  @Column(name = "radius_meter")
  private Double radiusMeter;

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

  @Column(name = "bio_diesel_fuel_price")
  private Double bioDieselFuelPrice;

  @Column(name = "normalized_fuel_price")
  private Double normalizedFuelPrice;

  @Column(name = "normalized_bio_diesel_fuel_price")
  private Double normalizedBioDieselFuelPrice;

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

  @Column(name = "is_available")
  private Boolean isAvailable;

  /**
   * Picks a prefix in order: pumpCode, then hubCode, then responsiblePitstopId, and joins it to
   * vendorName with a colon. A null vendorName prints as "null", so pumpCode "P1" with no vendor
   * gives "P1:null".
   */
  public String getDisplayName(String hubCode) {

    if (pumpCode != null)
      return pumpCode + ":" + vendorName;
    else if (hubCode != null)
      return hubCode + ":" + vendorName;
    else
      return responsiblePitstopId + ":" + vendorName;
  }

  /**
   * Same as the one-argument form but without the hub fallback, so with no pumpCode the result is
   * the pitstop id, e.g. "null:V" when that id is also null.
   */
  public String getDisplayName() {

    if (pumpCode != null) {
      return pumpCode + ":" + vendorName;
    }

    return responsiblePitstopId + ":" + vendorName;
  }

  /**
   * Gives "code (vendor)", or "code (hub)" when vendorName is null; returns null when pumpCode is
   * null or both vendorName and hubCode are null.
   */
  public String getLocationDisplayName(String hubCode) {

    if (pumpCode != null && vendorName != null) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(pumpCode);
      stringBuilder.append(" ");
      stringBuilder.append("(");
      stringBuilder.append(vendorName);
      stringBuilder.append(")");
      return stringBuilder.toString();
    } else if (pumpCode != null && hubCode != null) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(pumpCode);
      stringBuilder.append(" ");
      stringBuilder.append("(");
      stringBuilder.append(hubCode);
      stringBuilder.append(")");
      return stringBuilder.toString();
    }
    return null;
  }

  @Override
  public NodeType getNodeType() {
    return NodeType.FUEL_PUMP;
  }

  @Override
  public Long getNodeId() {
    return this.id;
  }

  // TODO: use equalsAndHashCode
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class comparison, so an instance of a subclass never equals a plain FuelPump.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FuelPump fuelPump = (FuelPump) o;
    // An unsaved pump, whose id is null, is equal only to itself.
    return id != null && id.equals(fuelPump.id);
  }

  @Override
  public int hashCode() {
    // Constant for the class, so the hash stays the same once the id is assigned.
    return getClass().hashCode();
  }

  public Point getCoordinate() {
    // JTS takes x then y, hence longitude before latitude; unboxing a null coordinate throws
    // NullPointerException.
    return new GeometryFactory().createPoint(new Coordinate(longitude, latitude));
  }

  /**
   * Example: price 100, discount 2, creditPeriod 30, loyaltyPointFactor 0.01, cashbackFactor
   * 0.005, no stored loyaltyPoint. The base is 98, credit benefit 98*30*0.11/365≈0.886, loyalty
   * 0.98 and cashback 0.49, so the result is 100−4.356≈95.644.
   */
  public Double getFuelPrice(){
    Double originalFuelPrice = this.fuelPrice;
    // A missing price yields 0.0 rather than null.
    if(originalFuelPrice == null)
      return 0.0;
    Double finalDiscount = discount != null ? discount : 0.0;
    // TODO : HARDCODING
    Double creditPeriod = this.getCreditPeriod() == null ? 0.0 : this.getCreditPeriod().doubleValue();
    // Uses a fixed 0.11 yearly rate over creditPeriod days; the creditBenefitFactor and
    // creditBenefit columns are not read here.
    Double creditBenefit = ((originalFuelPrice - finalDiscount) * creditPeriod * 0.11)/365.0d;
    // A stored loyaltyPoint is subtracted as an absolute amount; only when it is null is the
    // factor applied to the discounted price.
    Double finalLoyaltyPoint = loyaltyPoint == null ? (originalFuelPrice - finalDiscount)*(loyaltyPointFactor==null ? 0.0:loyaltyPointFactor) : loyaltyPoint;
    // Cashback always comes from the factor; the stored cashback column is not read.
    Double finalCashBack = (originalFuelPrice - finalDiscount)*(cashbackFactor==null ? 0.0:cashbackFactor);

    return originalFuelPrice - (finalDiscount + creditBenefit + finalLoyaltyPoint + finalCashBack);
  }

  /**
   * Blends 75% of the effective diesel price with 25% of the raw bio-diesel price, e.g.
   * 0.75*95.644 + 0.25*80 ≈ 91.733.
   */
  public Double getFuelPriceWithBioDiesel() {
    Double fuelPrice = this.getFuelPrice();
    if(this.bioDieselFuelPrice != null){
      fuelPrice = (0.75 * fuelPrice) + (0.25 * this.bioDieselFuelPrice);
    }
    return fuelPrice;
  }

  /**
   * Raw column value, unlike getFuelPrice, and may be null.
   */
  public Double getExistingFuelPrice() {
    return this.fuelPrice;
  }

  /**
   * Hidden from JSON, so coordinates are serialised only through the latitude and longitude
   * getters.
   */
  @Override
  @JsonIgnore
  public Double getLat() {
    return latitude;
  }
  @Override
  @JsonIgnore
  public Double getLng() {
    return longitude;
  }

  @Override
  public String toString() {
    // fuelPrice here goes through getFuelPrice, so the string shows the effective price, not the
    // stored one.
    return "FuelPump(id=" + this.getId() + ", pumpCode=" + this.getPumpCode() + ", vendorName=" + this.getVendorName() + ", longitude=" + this.getLongitude() + ", latitude=" + this.getLatitude() + ", radiusMeter=" + this.getRadiusMeter() + ", paymentMode=" + this.getPaymentMode() + ", address=" + this.getAddress() + ", city=" + this.getCity() + ", stateCode=" + this.getStateCode() + ", responsiblePitstopId=" + this.getResponsiblePitstopId() + ", fuelPrice=" + this.getFuelPrice() + ", bioDieselFuelPrice=" + this.getBioDieselFuelPrice() + ", normalizedFuelPrice=" + this.getNormalizedFuelPrice() + ", normalizedBioDieselFuelPrice=" + this.getNormalizedBioDieselFuelPrice() + ", isSoltronAvailable=" + this.getIsSoltronAvailable() + ", discount=" + this.getDiscount() + ", creditPeriod=" + this.getCreditPeriod() + ", creditBenefitFactor=" + this.getCreditBenefitFactor() + ", creditBenefit=" + this.getCreditBenefit() + ", loyaltyPointFactor=" + this.getLoyaltyPointFactor() + ", loyaltyPoint=" + this.getLoyaltyPoint() + ", cashbackFactor=" + this.getCashbackFactor() + ", cashback=" + this.getCashback() + ", merchantId=" + this.getMerchantId() + ", maxDetourMeters=" + this.getMaxDetourMeters() + ", isAvailable=" + this.getIsAvailable() + ")";
  }
}
