/*
 * Looks up active pilot app resources by type and tag through the repository. Results come back as
 * a single first match, as a plain list, or grouped by tag. A batch of resources can also be saved
 * back.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppResourceRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAppResourceServiceImpl implements PilotAppResourceService {

  @Autowired
  PilotAppResourceRepository pilotAppResourceRepository;

  @Override
  public PilotAppResource findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(
      PilotAppResourceType pilotAppResourceType, PilotAppResourceTag pilotAppResourceTag) {
    // Returns the first active match or null; when several match, the repository's order decides
    // which one is returned.
    List<PilotAppResource> pilotAppResourceList = pilotAppResourceRepository
        .findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(
            pilotAppResourceType, pilotAppResourceTag);
    if (CollectionUtils.isEmpty(pilotAppResourceList)) {
      return null;
    }
    return pilotAppResourceList.get(0);
  }

  @Override
  public Map<PilotAppResourceTag, List<PilotAppResource>> getByPilotResourceTypeAndPilotResourceTags(
      PilotAppResourceType pilotAppResourceType, List<PilotAppResourceTag> pilotAppResourceTags) {
    List<PilotAppResource> pilotAppResources =
        pilotAppResourceRepository.findByPilotAppResourceTypeAndPilotAppResourceTagInAndIsActiveIsTrue(
            pilotAppResourceType, pilotAppResourceTags);
    // With no matches an empty map is returned. Otherwise the result is grouped by tag, so
    // requested tags that have no resources are absent from the map rather than mapped to empty
    // lists.
    if (CollectionUtils.isEmpty(pilotAppResources)) {
      return Collections.emptyMap();
    }
    return pilotAppResources.stream()
        .collect(Collectors.groupingBy(PilotAppResource::getPilotAppResourceTag));
  }

  @Override
  public List<PilotAppResource> getPilotAppResources(PilotAppResourceType resourceType,
      PilotAppResourceTag resourceTag) {
    return pilotAppResourceRepository
        .findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(resourceType,
            resourceTag);
  }

  @Override
  public void updateResources(List<PilotAppResource> resources) {
    // Persists the whole batch in one saveAll call.
    pilotAppResourceRepository.saveAll(resources);
  }
}
