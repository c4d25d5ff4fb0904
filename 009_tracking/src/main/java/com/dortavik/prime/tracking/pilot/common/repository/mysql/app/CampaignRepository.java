/*
 * Spring Data JPA repository that lists the active campaigns for a language.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.Campaign;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface CampaignRepository extends JpaRepository<Campaign, Long> {

  /**
   * The JPQL binds the languageCode parameter to the entity's language field, so this query is not
   * derived from the method name.
   */
  @Query("select c from Campaign c where c.language = :languageCode and c.isActive = true")
  List<Campaign> findByLanguageCodeAndIsActiveTrue(@Param("languageCode") String languageCode);

}
