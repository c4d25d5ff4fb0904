/*
 * Maps one row of the audited bonus_master table, which holds per-hub trip and festival bonus
 * ratios, CWH touching amounts and CWH trip ratios for the primary, double-driver, dry and dry-WV
 * variants, plus start and end timestamps. Its getters and setters only store values.
 * getBonusRates reads one column set, chosen by pilot role, vehicle presence and the CWH
 * multiplier, and returns it with short type codes in a BonusRatesInfoDto.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.BonusRatesInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "bonus_master")
@Audited
@Builder
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class BonusMaster extends AbstractEntity {
  
  private static final long serialVersionUID = 1654060144762L;

  /**
   * The database identity column assigns the key on insert, so it stays null on new or built
   * objects until they are persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "hub")
  @Getter
  @Setter
  private String hubCode;

  @Column(name = "trip_bonus_ratio_primary")
  @Getter
  @Setter
  private Float tripBonusRatioPrimary;

  @Column(name = "festival_bonus_ratio_primary")
  @Getter
  @Setter
  private Float festivalBonusRatioPrimary;

  @Column(name = "trip_bonus_ratio_dd")
  @Getter
  @Setter
  private Float tripBonusRatioDD;

  @Column(name = "festival_bonus_ratio_dd")
  @Getter
  @Setter
  private Float festivalBonusRatioDD;

  @Column(name = "trip_bonus_ratio_dry")
  @Getter
  @Setter
  private Float tripBonusRatioDry;

  @Column(name = "festival_bonus_ratio_dry")
  @Getter
  @Setter
  private Float festivalBonusRatioDry;

  @Column(name = "trip_bonus_ratio_dry_wv")
  @Getter
  @Setter
  private Float tripBonusRatioDryWV;

  @Column(name = "festival_bonus_ratio_dry_wv")
  @Getter
  @Setter
  private Float festivalBonusRatioDryWV;

  @Column(name = "cwh_touching_amount_primary")
  @Getter
  @Setter
  private Integer cwhTouchingAmountPrimary;

  @Column(name = "cwh_touching_amount_dd")
  @Getter
  @Setter
  private Integer cwhTouchingAmountDD;

  @Column(name = "cwh_touching_amount_dry")
  @Getter
  @Setter
  private Integer cwhTouchingAmountDry;

  @Column(name = "cwh_touching_amount_dry_wv")
  @Getter
  @Setter
  private Integer cwhTouchingAmountDryWV;

  @Column(name = "cwh_trip_bonus_ratio_primary")
  @Getter
  @Setter
  private Float cwhTripBonusRatioPrimary;

  @Column(name = "cwh_trip_bonus_ratio_dd")
  @Getter
  @Setter
  private Float cwhTripBonusRatioDD;

  @Column(name = "cwh_trip_bonus_ratio_dry")
  @Getter
  @Setter
  private Float cwhTripBonusRatioDry;

  @Column(name = "cwh_trip_bonus_ratio_dry_wv")
  @Getter
  @Setter
  private Float cwhTripBonusRatioDryWV;

  /**
   * getBonusRates reads neither of these period bounds.
   */
  @Column(name = "start_timestamp")
  @Getter
  @Setter
  private Long startTimestamp;
  
  @Column(name = "end_timestamp")
  @Getter
  @Setter
  private Long endTimestamp;

  // Picks the rates for the pilot role; CWH trip ratios apply when the multiplier is positive.
  public BonusRatesInfoDto getBonusRates(PilotRole pilotRole, String vehicleNumber, int cwhAmountMultiplier) {
    // These defaults are returned unchanged for any role outside the three cases: zero rates and
    // amount, with empty type codes.
    Float tripBonusRate = 0f;
    String tripBonusRateType = "";
    Float festivalBonusRate = 0f;
    String festivalBonusRateType = "";
    Integer cwhAmount = 0;

    // A null pilotRole throws NullPointerException here, as any Java switch on an enum does.
    switch (pilotRole) {
      case DRY_RUN: {
        // Only the dry-run role looks at vehicleNumber: null selects the WV columns, and any
        // non-null value selects the plain dry columns.
        if (vehicleNumber == null) {
          festivalBonusRate = getFestivalBonusRatioDryWV();
          festivalBonusRateType = "FBDWV";
          // The touching amount is picked whatever the multiplier is, and it is not scaled by the
          // multiplier here.
          cwhAmount = getCwhTouchingAmountDryWV();
          // A positive multiplier swaps in the CWH trip ratio, while zero or a negative value
          // keeps the ordinary one. For example, multiplier 0 gives TBDWV and multiplier 1 gives
          // CTBDWV.
          if (cwhAmountMultiplier > 0) {
            tripBonusRate = getCwhTripBonusRatioDryWV();
            tripBonusRateType = "CTBDWV";
          } else {
            tripBonusRate = getTripBonusRatioDryWV();
            tripBonusRateType = "TBDWV";
          }
        } else {
          festivalBonusRate = getFestivalBonusRatioDry();
          festivalBonusRateType = "FBD";
          cwhAmount = getCwhTouchingAmountDry();
          if (cwhAmountMultiplier > 0) {
            tripBonusRate = getCwhTripBonusRatioDry();
            tripBonusRateType = "CTBD";
          } else {
            tripBonusRate = getTripBonusRatioDry();
            tripBonusRateType = "TBD";
          }
        }
        break;
      }
      case PRIMARY: {
        // The columns are boxed types, so a null column passes into the DTO as null instead of
        // failing on unboxing.
        festivalBonusRate = getFestivalBonusRatioPrimary();
        festivalBonusRateType = "FBP";
        cwhAmount = getCwhTouchingAmountPrimary();
        // For example, PRIMARY with multiplier 2 yields FBP, cwhTouchingAmountPrimary and CTBP.
        if (cwhAmountMultiplier > 0) {
          tripBonusRate = getCwhTripBonusRatioPrimary();
          tripBonusRateType = "CTBP";
        } else {
          tripBonusRate = getTripBonusRatioPrimary();
          tripBonusRateType = "TBP";
        }
        break;
      }
      // Double-driver follows the same pattern as PRIMARY but reads the DD columns.
      case DOUBLE_DRIVER: {
        festivalBonusRate = getFestivalBonusRatioDD();
        festivalBonusRateType = "FBDD";
        cwhAmount = getCwhTouchingAmountDD();
        if (cwhAmountMultiplier > 0) {
          tripBonusRate = getCwhTripBonusRatioDD();
          tripBonusRateType = "CTBDD";
        } else {
          tripBonusRate = getTripBonusRatioDD();
          tripBonusRateType = "TBDD";
        }
        break;
      }
      default:
        break;
    }

    // Each rate carries its type code, so the DTO records which column supplied it.
    return BonusRatesInfoDto.builder()
        .cwhAmount(cwhAmount)
        .festivalBonusRate(festivalBonusRate)
        .festivalBonusRateType(festivalBonusRateType)
        .tripBonusRate(tripBonusRate)
        .tripBonusRateType(tripBonusRateType)
        .build();
  }
}
