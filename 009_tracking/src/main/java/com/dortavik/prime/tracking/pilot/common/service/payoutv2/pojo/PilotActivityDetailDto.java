package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One activity of a duty as the pilot app's payout screen shows it: section (start-end), when it
 * completed (epoch millis), rounded distance (km) and hours driven. Held in the Hazelcast payout
 * cache, hence Serializable.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotActivityDetailDto implements Serializable {

  private static final long serialVersionUID = 1L;

  private String section;
  private Long tripCompletionTimestamp;
  private Long distanceDriven;
  private Long hrsDriven;
}
