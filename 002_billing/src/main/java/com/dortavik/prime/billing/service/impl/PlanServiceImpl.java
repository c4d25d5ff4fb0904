/*
 * Stores and reads Plan records scoped to the service type taken from the current UserContext's
 * business context, and keeps numbered versions per plan key. save deactivates the active plan
 * that matches the date, service type, origin, destination and client, then stores the new plan
 * with the next version number. saveAll applies save to each item in turn. Reads turn entities
 * into PlanDto through convert, which looks up the creator's email through UserProfileService. The
 * paginated query asks PlanDao for a count before it fetches a page.
 */
package com.dortavik.prime.billing.service.impl;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.prime.billing.dao.PlanDao;
import com.dortavik.prime.billing.dto.PlanDto;
import com.dortavik.prime.billing.dto.PlanFilterRequestDto;
import com.dortavik.prime.billing.entity.mysql.Plan;
import com.dortavik.prime.billing.repository.mysql.PlanRepository;
import com.dortavik.prime.billing.service.PlanService;
import com.dortavik.prime.billing.service.UserProfileService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
* Service to manage plan related operations
*/
@Service
public class PlanServiceImpl implements PlanService {
  private static final Logger log = LoggerFactory.getLogger(PlanServiceImpl.class);

  @Autowired
  private PlanRepository planRepository;

  @Autowired
  private PlanDao planDao;

  @Autowired
  private UserProfileService userProfileService;


  // handle active plan for a particular uploaded date.
  @Override
  @Transactional
  public PlanDto save(PlanDto planDto) {
    // The entity built here starts active and has no version yet; the branch below assigns the
    // version.
    Plan newPlan = convert(planDto);

    // ServiceType.valueOf throws IllegalArgumentException when the business context's name has no
    // matching ServiceType constant. The read methods below repeat the same lookup.
    ServiceType serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());
    Plan currentActivePlan =
        planRepository.findByDateAndServiceTypeAndOriginPitStopAndDestinationPitStopAndClientCodeAndIsActiveIsTrue(
            planDto.getDate(),
            serviceType,
            planDto.getOriginPitStop(),
            planDto.getDestinationPitStop(),
            planDto.getClientCode());

    // Example: if the matching active plan has version 3, it is saved as inactive and the new plan
    // gets version 4. With no active match, the new plan starts at 1.
    if(currentActivePlan != null){
      currentActivePlan.setIsActive(false);
      // assign version number of active plan + 1
      newPlan.setVersion(currentActivePlan.getVersion() + 1);

      // make currently active plan inactive
      planRepository.save(currentActivePlan);
    }
    else{
      //version number for 1st version will be 1
      newPlan.setVersion(1);
    }
    // The new plan is saved after the old one is deactivated. When save is called through the
    // Spring proxy, both writes share one transaction.
    return convert(planRepository.save(newPlan));
  }

  @Override
  public List<PlanDto> saveAll(List<PlanDto> planDtoList) {
      List<PlanDto> savedPlans = Lists.newArrayList();
      // Items are saved in list order, and each save finishes before the next one looks up the
      // active plan. Two items with the same key therefore chain their versions, for example 1
      // then 2.
      planDtoList.forEach( PlanDto -> savedPlans.add(save(PlanDto)));
      return savedPlans;
  }

  @Override
  public PlanDto convert(Plan plan) {
    if(plan == null) {
      return null;
    }
    // createdAt is the creation timestamp in epoch milliseconds. createdBy is the email of the
    // user found by the plan's creator id. serviceType is not copied into the DTO.
    return PlanDto.builder()
        .date(plan.getDate())
        .createdAt(plan.getCreatedTimestamp().getMillis())
        .createdBy(userProfileService.getUserById(plan.getCreatedBy()).getEmail())
        .numberOfTrips(plan.getNumberOfTrips())
        .version(plan.getVersion())
        .isActive(plan.getIsActive())
        .revenue(plan.getRevenue())
        .originPitStop(plan.getOriginPitStop())
        .destinationPitStop(plan.getDestinationPitStop())
        .clientCode(plan.getClientCode())
        .build();
  }

  @Override
  public Plan convert(PlanDto planDto) {
    Plan plan = new Plan();
    plan.setDate(planDto.getDate());
    // The service type comes from the caller's context, not from the DTO.
    plan.setServiceType(ServiceType.valueOf(UserContext.current().getBusinessContext().name()));
    plan.setNumberOfTrips(planDto.getNumberOfTrips());
    plan.setRevenue(planDto.getRevenue());
    plan.setIsActive(true);
    plan.setOriginPitStop(planDto.getOriginPitStop());
    plan.setDestinationPitStop(planDto.getDestinationPitStop());
    plan.setClientCode(planDto.getClientCode());
    return plan;
  }

  @Override
  public PlanDto getPlanForDate(Date date) {
    ServiceType serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());
    // Filters only on date, service type and active flag, with no pit-stop or client filter.
    // convert returns null when no plan is found.
    return convert(planRepository.findByDateAndServiceTypeAndIsActiveIsTrue(date,serviceType));
  }

  @Override
  public Plan getLatestPlan() {
   ServiceType serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());
    // Returns the active plan with the latest date for the current service type. Returns null when
    // there is none.
    return planRepository.findDistinctFirstByServiceTypeAndIsActiveIsTrueOrderByDateDesc(serviceType);
  }

  @Override
  public Plan getEarliestPlan() {
    ServiceType serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());
    // Mirror of getLatestPlan: returns the active plan with the earliest date.
    return planRepository.findDistinctFirstByServiceTypeAndIsActiveIsTrueOrderByDateAsc(serviceType);
  }

  @Override
  @Transactional
  public PaginatedResponse<PlanDto> getPaginatedPlansByFilters(
      PlanFilterRequestDto planFilterRequestDTO, Integer pageNumber, Integer pageSize) {
    // Paging is clamped. A page below 1 becomes 1. A size outside 1 to 100 falls back to 20, so 0
    // and 250 both give 20, while 50 stays 50.
    pageNumber = pageNumber < 1 ? 1 : pageNumber;
    pageSize = pageSize >= 1 && pageSize <= 100 ? pageSize : 20;
    List<PlanDto> planDtos = Lists.newArrayList();
    ServiceType serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());

    // createdFrom and createdTo are epoch milliseconds that bound the DAO queries.
    Date fromDate = new Date(planFilterRequestDTO.getCreatedFrom());
    Date toDate = new Date(planFilterRequestDTO.getCreatedTo());

    Long count = planDao.getPlanCount(serviceType,fromDate, toDate);

    // The page query runs only when the count is positive. Both branches return the count as the
    // total.
    if (count > 0) {
      List<Plan> plans = planDao.getPlans(serviceType,fromDate, toDate, pageNumber,pageSize);
      plans.forEach(plan -> planDtos.add(convert(plan)));
      return new PaginatedResponse<>(planDtos, count, pageNumber, pageSize);
    }

    return new PaginatedResponse<>(new ArrayList<>(), count, pageNumber, pageSize);
  }

  @Override
  public List<PlanDto> getAllVersions(Long date) {
    List<PlanDto> planDtos = Lists.newArrayList();
    ServiceType serviceType = ServiceType.valueOf(UserContext.current().getBusinessContext().name());
    // Returns every stored version for that date and service type, active or not. A null or empty
    // result gives an empty list.
    List<Plan> allPlansByDate =
        planRepository.findAllByDateAndServiceType(new Date(date), serviceType);
    if (CollectionUtils.isEmpty(allPlansByDate)) {
      return planDtos;
    }
    allPlansByDate.forEach(plan -> planDtos.add(convert(plan)));
    return planDtos;
  }
}
