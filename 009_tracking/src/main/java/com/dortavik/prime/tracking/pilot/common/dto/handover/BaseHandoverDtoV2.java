/*
 * Holds the fields shared by handover requests: vntId, vehicle number, both user ids and
 * activityId. Lombok generates its constructors, builder, getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.handover;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Setter
@Getter
public class BaseHandoverDtoV2 {

  private Long vntId;
  private String vehicleNumber;
  private Long fromUserId;
  private Long toUserId;
  private Long activityId;
}
