/*
 * Update response for an e-way bill, adding QR code, generation, validity and update times, the
 * generating user and origin, and accepted bill numbers.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class UpdateEWBResponseDto extends EWBBaseResponseDto {

  private static final long serialVersionUID = 8059607634225282643L;

  /**
   * Lombok's all-args constructor takes only the seven fields declared here, in this order.
   */
  private String eWayBillQrCodeNo;

  private Long generationDate;

  private Long validityDate;

  private Long lastUpdatedDate;

  private EWBUserDto generatedBy;

  private EWBLocationDto from;

  private List<String> successfulEWayBillNos;

}
