/*
 * Declares saving plans one at a time or as a list, converting between the Plan entity and PlanDto
 * in both directions, and finding plans by date, as latest or earliest, through a paged filter, or
 * as all versions of one plan id.
 */
package com.dortavik.prime.billing.service;

import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.prime.billing.dto.PlanDto;
import com.dortavik.prime.billing.dto.PlanFilterRequestDto;
import com.dortavik.prime.billing.entity.mysql.Plan;

import java.util.Date;
import java.util.List;

public interface PlanService {

  PlanDto save(PlanDto planDto);

  List<PlanDto> saveAll(List<PlanDto> planDtoList);

  PlanDto convert(Plan plan);

  Plan convert(PlanDto planDto);

  PlanDto getPlanForDate(Date date);

  Plan getLatestPlan();

  Plan getEarliestPlan();

  /**
   * Page and size are boxed Integers, so callers may pass null.
   */
  PaginatedResponse<PlanDto> getPaginatedPlansByFilters(PlanFilterRequestDto planFilterRequestDTO, Integer page, Integer size);

  List<PlanDto> getAllVersions(Long planId);
}
