/*
 * Adds a client transaction reference number, a request status and a Boolean isCached to
 * BaseResponseDto; isCached may be null, so compare it with Boolean.TRUE.equals.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class EWBBaseResponseDto extends BaseResponseDto {

  private String                  clientTransactionReferenceNo;

  private EwayBillRequestStatusType status;

  private Boolean                 isCached;
}
