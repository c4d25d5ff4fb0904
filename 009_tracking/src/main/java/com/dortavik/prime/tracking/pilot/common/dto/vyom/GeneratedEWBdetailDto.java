/*
 * Response holder, extending EWBBaseResponseDto, for a generated bill's number, QR code data,
 * nested detail, three Long date fields, other-party status and validity flag.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import com.dortavik.prime.tracking.pilot.common.enums.EWayBillOtherPartyStatus;

import javax.validation.Valid;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GeneratedEWBdetailDto extends EWBBaseResponseDto{

   private String eWayBillNo;
   private String eWayBillQrCodeNo;
   private String qrCodeUrl;

   @Valid
   private EWBDetailDto eWayBillDetail;
   private Long generatedDate;
   private Long validityDate;
   private Long lastUpdatedDate;
   private EWayBillOtherPartyStatus otherPartyStatus;
   private Boolean isValid;
}
