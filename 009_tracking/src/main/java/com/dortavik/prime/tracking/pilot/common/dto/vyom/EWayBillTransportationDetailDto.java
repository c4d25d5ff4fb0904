/*
 * Serializable holder for a distance and a vehicle number.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class EWayBillTransportationDetailDto implements Serializable {

  /**
   * Fixed version id for Java serialization; changing it stops older serialized forms from being
   * read.
   */
  private static final long serialVersionUID = 1654060144659L;


  private Integer distance;
  private String vehicleNumber;


}
