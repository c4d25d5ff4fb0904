/*
 * Spring Data repository that lists every active health-policy hospital row.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.HealthPolicyHospitals;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HealthPolicyHospitalRepository extends JpaRepository<HealthPolicyHospitals, Long> {

  /**
   * No paging or filter beyond the active flag, so the whole active set is loaded at once.
   */
  List<HealthPolicyHospitals> findByIsActiveIsTrue();

}
