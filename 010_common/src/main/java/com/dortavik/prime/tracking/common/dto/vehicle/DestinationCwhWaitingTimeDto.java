package com.dortavik.prime.tracking.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How long a vehicle waited at its destination warehouse.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DestinationCwhWaitingTimeDto {

  private Long clientWarehouseId;
  private Long inTimestamp;
  private Long outTimestamp;
  private Long waitingTimeMinutes;
}
