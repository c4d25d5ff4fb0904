/*
 * Spring Data JPA repository listing active policies in a given language.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.Policy;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRepository extends JpaRepository<Policy, Long> {

  /**
   * The language match is an equality test on the supplied string.
   */
  List<Policy> findByLanguageAndIsActiveIsTrue(String language);
}
