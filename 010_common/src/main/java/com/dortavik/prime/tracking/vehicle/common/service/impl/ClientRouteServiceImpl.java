/*
 * Looks up client routes by id, by client or in bulk, and reads a route's destination warehouse
 * name through the warehouse repository. A missing single route comes back as null, and bulk
 * lookups come back as a map keyed by route id.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRoute;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientRouteRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ClientRouteServiceImpl implements ClientRouteService {

    @Autowired
    ClientRouteRepository clientRouteRepository;

    @Autowired
    private ClientWarehouseMySqlRepository clientWarehouseMySqlRepository;

    @Override

    public ClientRoute getClientRoute(Long clientRouteId) {
        // An absent id gives null instead of an empty Optional.
        ClientRoute clientRoute = clientRouteRepository.findById(clientRouteId).orElse(null);
        return clientRoute;
    }

    @Override
    public String getEndClientWarehouseName(Long clientRouteId) {
        return clientWarehouseMySqlRepository.getTripDestination(clientRouteId);
    }

    @Override
    public List<ClientRoute> getByClientId(Long clientId) {
        // Only the client's active routes are returned.
        return clientRouteRepository.findByClientIdAndIsActiveIsTrue(clientId);

    }

    @Override
    public Map<Long, ClientRoute> getClientRoutes(List<Long> crIds) {
        Map<Long, ClientRoute> retMap = new HashMap<>();
        // A null or empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(crIds)){
            return retMap;
        }
        List<ClientRoute> crs = clientRouteRepository.findByIdIn(crIds);
        if (CollectionUtils.isEmpty(crs)) {
            return retMap;
        }
        // Ids with no stored route are simply missing from the map, and a route returned twice
        // keeps its last copy.
        crs.forEach(x -> {
            ClientRoute route = retMap.put(x.getId(), x);
        });

        return retMap;

    }


}
