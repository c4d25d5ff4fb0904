/*
 * Copies client warehouse, hub (pitstop) and fuel pump master records into the shared prime node
 * store, one node type per pass. Each pass loads the existing prime nodes of its type, keyed by
 * type and id. It then updates the matching node, or creates a new one, for every master record,
 * and saves the results in one batch. Warehouses and hubs lacking a latitude or longitude are left
 * out of the batch, while fuel pumps are always included. Existing prime nodes whose master record
 * no longer appears are not touched.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.model.PrimeNode;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.MasterDataSyncService;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasterDataSyncServiceImpl implements MasterDataSyncService {

    @Autowired
    private PrimeNodeService primeNodeService;

    @Autowired
    private HubService hubService;

    @Autowired
    private ClientWarehouseService clientWarehouseService;

    @Autowired
    private FuelPumpService fuelPumpService;

    /**
     * Runs the three passes in sequence, each with its own load and its own save.
     */
    @Override
    public void syncAllNodesMasterDataToPrimeNode() {
        syncClientWarehouseMasterDataToPrimeNode();
        syncPitstopMasterDataToPrimeNode();
        syncFuelPumpMasterDataToPrimeNode();
    }

    @Override
    public void syncClientWarehouseMasterDataToPrimeNode() {
        //Get Prime Node data
        Map<String, PrimeNode> nodeIdTypeToPrimeNodeMap = primeNodeService
                .getAllNodeIdTypeToPrimeNodeMap(NodeType.CLIENT_WAREHOUSE);
        //Get master data
        List<ClientWarehouse> clientWarehouses = clientWarehouseService.getAllClientWarehouses();
        // Only nodes returned by sync are collected, so records skipped for missing coordinates
        // are neither saved nor updated if a node for them already exists.
        List<PrimeNode> syncedPrimeNodes = new ArrayList<>();
        //Sync
        for (ClientWarehouse clientWarehouse : clientWarehouses) {
            // The lookup key is the node type name, a colon and the master id, e.g.
            // CLIENT_WAREHOUSE:17; a miss passes null, and sync then creates a new node.
            PrimeNode primeNode =
                    sync(nodeIdTypeToPrimeNodeMap.get(
                            NodeType.CLIENT_WAREHOUSE.name() + ":" + clientWarehouse.getId()),
                            clientWarehouse);
            if (null != primeNode) {
                syncedPrimeNodes.add(primeNode);
            }
        }
        //Save
        primeNodeService.save(syncedPrimeNodes);
    }

    @Override
    public void syncPitstopMasterDataToPrimeNode() {
        //Get Prime Node data
        Map<String, PrimeNode> nodeIdTypeToPrimeNodeMap = primeNodeService
                .getAllNodeIdTypeToPrimeNodeMap(NodeType.PITSTOP);
        //Get master data
        List<Hub> pitstops = hubService.getAllHubs();
        List<PrimeNode> syncedPrimeNodes = new ArrayList<>();
        //Sync
        for (Hub pitstop : pitstops) {
            // Same key scheme as the warehouses, e.g. PITSTOP:42.
            PrimeNode primeNode =
                    sync(nodeIdTypeToPrimeNodeMap.get(NodeType.PITSTOP.name() + ":" + pitstop.getId()), pitstop);
            if (null != primeNode) {
                syncedPrimeNodes.add(primeNode);
            }
        }
        //Save
        primeNodeService.save(syncedPrimeNodes);
    }

    @Override
    public void syncFuelPumpMasterDataToPrimeNode() {
        //Get Prime Node data
        Map<String, PrimeNode> nodeIdTypeToPrimeNodeMap = primeNodeService
                .getAllNodeIdTypeToPrimeNodeMap(NodeType.FUEL_PUMP);
        //Get master data
        List<FuelPump> fuelPumps = fuelPumpService.getAllFuelPumps();
        List<PrimeNode> syncedPrimeNodes = new ArrayList<>();
        //Sync
        for (FuelPump fuelPump : fuelPumps) {
            // The fuel pump sync has no null return, so every pump is saved, including one whose
            // coordinate is absent.
            PrimeNode primeNode =
                    sync(nodeIdTypeToPrimeNodeMap.get(NodeType.FUEL_PUMP.name() + ":" + fuelPump.getId()), fuelPump);
            if (null != primeNode) {
                syncedPrimeNodes.add(primeNode);
            }
        }
        //Save
        primeNodeService.save(syncedPrimeNodes);
    }

    /**
     * Fills a prime node from a warehouse, reusing the loaded node when given so the same stored
     * node is updated on save; returns null when either coordinate is missing.
     */
    private PrimeNode sync(PrimeNode primeNode, ClientWarehouse clientWarehouse) {
        //Create Prime Node if not present
        if (null == primeNode) {
            primeNode = new PrimeNode();
        }
        //Replicate
        primeNode.setNodeId(clientWarehouse.getId());
        primeNode.setNodeType(NodeType.CLIENT_WAREHOUSE);
        primeNode.setNodeCode(clientWarehouse.getCode());
        // The display name mirrors the code, since no separate name is copied from the warehouse.
        primeNode.setDisplayName(clientWarehouse.getCode());
        GeometryFactory geometryFactory = new GeometryFactory();
        if (null != clientWarehouse.getLongitude() && null != clientWarehouse.getLatitude()) {
            // JTS coordinates take x then y, so longitude goes first and latitude second.
            Point coordinate = geometryFactory
                    .createPoint(new Coordinate(clientWarehouse.getLongitude(), clientWarehouse.getLatitude()));
            primeNode.setCoordinate(coordinate);
            primeNode.setAddress(clientWarehouse.getAddress());
            primeNode.setIsActive(clientWarehouse.getIsActive());
            // A warehouse's responsible pitstop is the hub it is attached to.
            primeNode.setResponsiblePitstopId(clientWarehouse.getHubId());
        } else {
            return null;
        }
        return primeNode;
    }

    private PrimeNode sync(PrimeNode primeNode, Hub pitstop) {
        //Create Prime Node if not present
        if (null == primeNode) {
            primeNode = new PrimeNode();
        }
        //Replicate
        primeNode.setNodeId(pitstop.getId());
        primeNode.setNodeType(NodeType.PITSTOP);
        primeNode.setNodeCode(pitstop.getCode());
        primeNode.setDisplayName(pitstop.getCode());
        GeometryFactory geometryFactory = new GeometryFactory();
        if (null != pitstop.getLongitude() && null != pitstop.getLatitude()) {
            Point coordinate = geometryFactory
                    .createPoint(new Coordinate(pitstop.getLongitude(), pitstop.getLatitude()));
            primeNode.setCoordinate(coordinate);
            primeNode.setAddress(pitstop.getAddress());
            primeNode.setIsActive(pitstop.getIsActive());
            // A pitstop is recorded as its own responsible pitstop.
            primeNode.setResponsiblePitstopId(pitstop.getId());
        } else {
            return null;
        }
        return primeNode;
    }

    private PrimeNode sync(PrimeNode primeNode, FuelPump fuelPump) {
        //Create Prime Node if not present
        if (null == primeNode) {
            primeNode = new PrimeNode();
        }
        //Replicate
        primeNode.setNodeId(fuelPump.getId());
        primeNode.setNodeType(NodeType.FUEL_PUMP);
        // The pump code, rather than a generic code field, supplies both the node code and the
        // display name.
        primeNode.setNodeCode(fuelPump.getPumpCode());
        primeNode.setDisplayName(fuelPump.getPumpCode());
        // The pump already holds a point, so it is copied as is, with no coordinate check, unlike
        // the other two types.
        primeNode.setCoordinate(fuelPump.getCoordinate());
        primeNode.setAddress(fuelPump.getAddress());
        primeNode.setIsActive(fuelPump.getIsActive());
        primeNode.setResponsiblePitstopId(fuelPump.getResponsiblePitstopId());
        return primeNode;
    }

}
