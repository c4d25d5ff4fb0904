/*
 * Declares lookups of plans for a service type between two dates, either as a total count or as
 * one page of results.
 */
package com.dortavik.prime.billing.dao;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.prime.billing.entity.mysql.Plan;

import java.util.Date;
import java.util.List;

public interface PlanDao {
  Long getPlanCount(ServiceType serviceType, Date fromDate, Date toDate);

  List<Plan> getPlans(ServiceType serviceType, Date fromDate, Date toDate, Integer pageNumber,
      Integer pageSize);
}
