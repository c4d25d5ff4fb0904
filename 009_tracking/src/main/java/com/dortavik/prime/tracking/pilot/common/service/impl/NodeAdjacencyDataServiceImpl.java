/*
 * Looks up stored adjacency rows between one start node and one end node, each given as a node
 * type plus id, by passing all four values straight to a derived repository query.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeAdjacencyData;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NodeAdjacencyDataMySqlRepository;
import com.dortavik.prime.tracking.pilot.common.service.NodeAdjacencyDataService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeAdjacencyDataServiceImpl implements NodeAdjacencyDataService {

    private static final Logger log = LoggerFactory.getLogger(NodeAdjacencyDataServiceImpl.class);

    @Autowired
    private NodeAdjacencyDataMySqlRepository nodeAdjacencyDataMySqlRepository;


    /**
     * Returns the rows matching all four values exactly; ordering and the empty result are
     * whatever the repository query returns.
     */
    @Override
    public List<NodeAdjacencyData> getNodeAdjacencyData(NodeType startNodeType, Long startNodeId, NodeType endNodeType,
            Long endNodeId) {
        return nodeAdjacencyDataMySqlRepository
                .findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(startNodeType, startNodeId, endNodeType,
                        endNodeId);
    }
}
