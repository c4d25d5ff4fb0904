/*
 * Holds the e-way bill number, its request status and a scan string as one response object,
 * buildable by builder or either constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PilotAppEwayBillResponseDto {

  String ewayBillNumber;
  EwayBillRequestStatusType ewayBillStatus;
  String ewbScanString;

}
