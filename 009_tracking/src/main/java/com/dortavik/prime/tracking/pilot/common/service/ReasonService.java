/*
 * Declares reading reasons as DTOs: all of them, one by id, or active ones matched by category,
 * optionally narrowed to a reason and sub-reason pair.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.ReasonDto;
import com.dortavik.prime.tracking.pilot.common.enums.ReasonCategory;

import java.util.List;

public interface ReasonService {

  List<ReasonDto> getAllReasons();

  ReasonDto findById(Long id);

  ReasonDto findActiveReasonByReasonAndSubReasonAndReasonCategory(
      String reason, String subReason, ReasonCategory reasonCategory);

  List<ReasonDto> findActiveReasonsByReasonCategory(ReasonCategory reasonCategory);
}
