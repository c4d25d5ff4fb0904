/*
 * Holds one fuel row for a pilot: quantity, calculation date, kilometres covered, mileage and
 * impact. Each is stored as a string, so any arithmetic on them needs parsing first.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PdfFuelDetailDto {

  private String pilotCode;
  private String fuelQuantity;
  private String calculationDate;
  private String kmCovered;
  private String mileage;
  private String impact;

}
