/*
 * Copies a VehicleAssetHandover entity's id, from-user id, to-user id and status into a new
 * HandoverDto. Because convert is static, callers can use it without the Spring bean.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandoverDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VehicleAssetHandoverConverter {
  @Autowired
  UserService userService;

  /**
   * Only these four fields are copied, and a null handover fails on the first getter call.
   */
  public static HandoverDto convert(VehicleAssetHandover handover) {
    HandoverDto handoverDto = new HandoverDto();
    handoverDto.setId(handover.getId());
    handoverDto.setFromUserId(handover.getFromUserId());
    handoverDto.setToUserId(handover.getToUserId());
    handoverDto.setStatus(handover.getStatus());
    return handoverDto;
  }
}
