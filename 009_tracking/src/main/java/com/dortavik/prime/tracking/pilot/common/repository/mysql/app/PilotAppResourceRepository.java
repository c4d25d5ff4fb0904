/*
 * Spring Data JPA repository that lists active app resources of one type, matching either one tag
 * or any tag from a list.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotAppResourceRepository extends JpaRepository<PilotAppResource, Long> {

  List<PilotAppResource> findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(PilotAppResourceType pilotAppResourceType, PilotAppResourceTag pilotAppResourceTag);

  /**
   * List form of the tag filter, so resources carrying any of the tags come back in one query.
   */
  List<PilotAppResource> findByPilotAppResourceTypeAndPilotAppResourceTagInAndIsActiveIsTrue(PilotAppResourceType pilotAppResourceType, List<PilotAppResourceTag> pilotAppResourceTags);

}
