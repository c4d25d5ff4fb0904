/*
 * Carries one command change record for a vehicle: the command type and status, the parameter name
 * and value, a transaction id and who updated it. The all-arguments constructor takes these values
 * in field order.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.EuroscanCommandStatus;
import com.dortavik.prime.tracking.pilot.common.enums.EuroscanCommandType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EuroscanChangeHistoryDto {
  private String vehicleNumber;
  private EuroscanCommandType commandType;
  private String parameterName;
  private String parameterValue;
  private EuroscanCommandStatus commandStatus;
  private Long euroscanTransactionId;
  private String updatedBy;
}
