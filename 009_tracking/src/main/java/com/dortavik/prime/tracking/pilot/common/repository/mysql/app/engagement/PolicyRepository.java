/*
 * Spring Data repository that lists the active policies for one language.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app.engagement;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.engagement.Policy;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PolicyRepository extends JpaRepository<Policy, Long> {

  List<Policy> findByLanguageAndIsActiveIsTrue(String language);

}
