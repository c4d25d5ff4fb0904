/*
 * Holds one pilot's fuel figures as a Lombok bean; nothing is computed here, so mileage and impact
 * keep whatever values are set.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * The constructor property names follow field order, so reordering the fields without updating
 * that list binds arguments to the wrong properties.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotCode", "calculationDate", "kmCovered", "fuelQuantity", "mileage", "impact"})))
@NoArgsConstructor
@ToString
public class FuelDetailDto {

  private String pilotCode;
  private DateTime calculationDate;
  private BigDecimal kmCovered;
  private BigDecimal fuelQuantity;
  private BigDecimal mileage;
  private BigDecimal impact;
}
