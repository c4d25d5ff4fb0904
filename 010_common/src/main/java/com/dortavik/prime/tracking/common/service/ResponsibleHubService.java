/*
 * Service contract for finding a hub's responsible-hub mappings by active flag.
 */
package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.common.model.ResponsibleHub;

import java.util.List;

public interface ResponsibleHubService {

  List<ResponsibleHub> findByHubIdAndIsActive(Long hubId, Boolean isActive);
}
