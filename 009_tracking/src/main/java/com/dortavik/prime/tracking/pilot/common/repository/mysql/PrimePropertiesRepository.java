/*
 * Spring Data JPA repository that reads configuration property rows by property name, optionally
 * narrowed by key. The caller passes the active flag explicitly instead of it being fixed to true.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PrimePropertiesRepository extends JpaRepository<PrimeProperty, Long> {

  List<PrimeProperty> findByVariableNameAndIsActive(PrimePropertyName variableName, Boolean isActive);

  List<PrimeProperty> findByVariableNameAndVariableKeyAndIsActive(PrimePropertyName variableName, String variableKey, Boolean isActive);

  /**
   * Batch form: a single query returns the rows for all the listed names.
   */
  List<PrimeProperty> findByVariableNameInAndIsActive(List<PrimePropertyName> variableNames, Boolean isActive);

}
