/*
 * Spring Data JPA repository that returns the app feature row with the highest id, either overall
 * or for one language and version.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.AppVersionFeatures;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AppVersionFeaturesRepository extends JpaRepository<AppVersionFeatures, Long> {

  AppVersionFeatures findTop1ByLanguageAndVersionOrderByIdDesc(String language, String version);

  /**
   * Returns null when the table is empty.
   */
  AppVersionFeatures findTop1ByOrderByIdDesc();

}
