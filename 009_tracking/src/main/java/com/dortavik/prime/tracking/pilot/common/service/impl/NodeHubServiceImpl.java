/*
 * Resolves hub codes to node codes by loading the matching mappings and keying each node code by
 * its hub code.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeHubMapping;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeHubMappingRepository;
import com.dortavik.prime.tracking.pilot.common.service.NodeHubService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class NodeHubServiceImpl implements NodeHubService {

  private final NodeHubMappingRepository nodeHubMappingRepository;

  @Override
  public Map<String, String> findByHubCodes(List<String> hubCodes) {
    // Collectors.toMap throws IllegalStateException if two mappings share a hub code and
    // NullPointerException on a null node code; hub codes with no mapping are simply absent from
    // the result.
    return nodeHubMappingRepository
        .findByHubCodeIn(hubCodes)
        .stream()
        .collect(Collectors.toMap(NodeHubMapping::getHubCode, NodeHubMapping::getNodeCode));
  }
}
