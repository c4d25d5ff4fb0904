/*
 * Spring Data JPA repository for CmsStateMapping rows, adding a lookup by ISO code.
 */
package com.dortavik.prime.dataportal.common.repository.mysql;

import com.dortavik.prime.dataportal.common.models.CmsStateMapping;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CmsStateMappingRepository extends JpaRepository<CmsStateMapping, Integer> {

  /**
   * Returns null when no mapping has this ISO code.
   */
  CmsStateMapping findByIsoCode(String isoCode);

}
