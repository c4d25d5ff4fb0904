/*
 * CRUD access to plans by date and service type, with lookups for an exact route match or for the
 * earliest or latest active plan.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.prime.billing.entity.mysql.Plan;

import java.util.Date;
import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface PlanRepository extends CrudRepository<Plan, Long> {
  /**
   * All five values and isActive must match; two active matches make the query fail.
   */
  Plan findByDateAndServiceTypeAndOriginPitStopAndDestinationPitStopAndClientCodeAndIsActiveIsTrue(
      Date date, ServiceType serviceType, String originPitStop, String destinationPitStop,
      String clientCode);

  Plan findByDateAndServiceTypeAndIsActiveIsTrue(Date date, ServiceType serviceType);

  /**
   * Returns the newest-dated active plan for the service type, or null if none exists.
   */
  Plan findDistinctFirstByServiceTypeAndIsActiveIsTrueOrderByDateDesc(ServiceType serviceType);
  
  /**
   * Returns the oldest-dated active plan for the service type.
   */
  Plan findDistinctFirstByServiceTypeAndIsActiveIsTrueOrderByDateAsc(ServiceType serviceType);

  /**
   * Has no isActive filter, so inactive plans for that date are returned too.
   */
  List<Plan> findAllByDateAndServiceType(Date date, ServiceType serviceType);
}
