/*
 * Reads active client route nodes, either for one route or grouped per route for many, and maps a
 * route's client warehouses to pitstop ids. The pitstop map is built in two steps. First the
 * route's warehouses are fetched through this class, then they are handed to the client warehouse
 * service for conversion. Saving delegates straight to the repository.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientRouteNodeRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteNodeService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientRouteNodeServiceImpl implements ClientRouteNodeService {

    @Autowired
    ClientRouteNodeRepository clientRouteNodeRepository;

    @Autowired
    private ClientWarehouseService clientWarehouseService;

    @Override
    public List<ClientRouteNode> getByClientRouteNodesOrderBySequenceAsc(Long clientRouteId) {
        // The ordering and the active filter come from the derived repository query, so inactive
        // nodes never appear here.
        List<ClientRouteNode> clientRouteNodes = clientRouteNodeRepository.findByClientRouteIdAndIsActiveTrueOrderBySequence(clientRouteId);
        return clientRouteNodes;
    }

    @Override
    public Map<Long, List<ClientRouteNode>> getClientRouteNodesSortedBySeq(List<Long> clientRouteIds) {
        List<ClientRouteNode> clientRouteNodes = clientRouteNodeRepository.findByClientRouteIdInAndIsActiveIsTrue(clientRouteIds);

        // Nodes are grouped by client route id. Routes with no active nodes have no key in the
        // returned map, rather than mapping to an empty list.
        Map<Long, List<ClientRouteNode>> retMap = clientRouteNodes.stream()
                .collect(Collectors.groupingBy(x -> x.getClientRouteId()));

        for (List<ClientRouteNode> nodeList : retMap.values()) {
            // Each group is sorted in place by the nodes' natural order, since grouping only keeps
            // the order the repository returned.
            Collections.sort(nodeList);
        }

        return retMap;
    }

    @Override
    public List<ClientWarehouse> findClientWarehousesByClientRouteIdOrderBySequenceAsc(Long clientRouteId) {
        return clientRouteNodeRepository.findByClientRouteIdOrderBySequenceAsc(clientRouteId);
    }

    @Override
    public Map<Long, Long> getClientWareHouseToPitStopMap(Long clientRouteId) {
        List<ClientWarehouse> clientWarehouseList = findClientWarehousesByClientRouteIdOrderBySequenceAsc(clientRouteId);

        Map<Long, Long> clientWarehouseToPitStopMap = clientWarehouseService.clientWarehouseIdToPitstopIdMap(clientWarehouseList);

        return clientWarehouseToPitStopMap;
    }

    @Override
    public List<ClientRouteNode> save(List<ClientRouteNode> collect) {
        // Returns the list produced by saveAll, not the argument.
        return clientRouteNodeRepository.saveAll(collect);
    }

}
