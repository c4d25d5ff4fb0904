/*
 * Plain location record of five strings, nested in both users and vehicle updates; none carries a
 * constraint, so any may be null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EWBLocationDto {

  private String placeOfBusiness;

  private String address;

  private String pinCode;

  private String stateCode;

  private String warehouseStateCode;
}
