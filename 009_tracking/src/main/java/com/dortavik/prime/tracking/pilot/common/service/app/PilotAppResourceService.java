/*
 * Declares reads of PilotAppResource records filtered by PilotAppResourceType and
 * PilotAppResourceTag, plus a bulk update that takes a list.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;

import java.util.List;
import java.util.Map;

public interface PilotAppResourceService {

  /**
   * Returns one resource; getPilotAppResources takes the same two filters but returns a list.
   */
  PilotAppResource findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(PilotAppResourceType resourceType,
      PilotAppResourceTag resourceTag);

  /**
   * Groups the results by PilotAppResourceTag, so one call covers several tags.
   */
  Map<PilotAppResourceTag, List<PilotAppResource>> getByPilotResourceTypeAndPilotResourceTags(
      PilotAppResourceType resourceType, List<PilotAppResourceTag> tags);

  List<PilotAppResource> getPilotAppResources(PilotAppResourceType resourceType, PilotAppResourceTag resourceTag);

  void updateResources(List<PilotAppResource> resources);
}
