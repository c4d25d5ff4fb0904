package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One POD document of a trip: its document id and number and where its image is.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PodDocumentDTO {

  private Long id;
  private String documentNumber;
  private String documentType;
  private String imageUrl;
}
