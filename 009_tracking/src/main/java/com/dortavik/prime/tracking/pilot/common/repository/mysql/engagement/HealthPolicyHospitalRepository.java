/*
 * Spring Data JPA repository for hospital records with Long ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.HealthPolicyHospitals;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HealthPolicyHospitalRepository extends JpaRepository<HealthPolicyHospitals, Long> {

  /**
   * Spring derives the query from the method name and returns every row whose isActive flag is
   * true.
   */
  List<HealthPolicyHospitals> findByIsActiveIsTrue();
}
