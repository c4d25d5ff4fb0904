/*
 * Carries a vehicle number, a from location and a list of bill numbers; all three are required,
 * but @NotNull still accepts an empty list or blank strings.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class EWBVehicleUpdateRequestDto extends BaseEWBTransactionDto {

  @NotNull
  private EWBLocationDto from;

  @NotNull
  private String    vehicleNo;

  @NotNull
  private List<String> eWayBillNumberList;

}
