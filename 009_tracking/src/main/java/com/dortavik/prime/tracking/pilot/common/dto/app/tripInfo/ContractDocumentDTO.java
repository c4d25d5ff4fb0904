/*
 * Lombok-generated data holder for one document a contract asks for: its name, a sample, whether
 * it must be supplied, and which image side it covers.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ContractDocumentDTO {

  private String documentName;

  private String documentSample;

  private Boolean isRequired;
  private ImageSide documentSide;

}
