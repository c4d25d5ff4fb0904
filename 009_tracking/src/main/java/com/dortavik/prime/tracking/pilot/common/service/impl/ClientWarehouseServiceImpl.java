/*
 * Reads client warehouses from the MySQL repository by id, id list, active flag or state code. It
 * returns them as lists, maps keyed by id, or Optional values. It links warehouses to hubs through
 * HubService, finding the nearest hub from a warehouse's coordinates and the node code of a
 * warehouse's hub. Two switch methods translate between DetentionType and ClientWarehouseType as
 * inverse pairs.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ClientWarehouseServiceImpl implements ClientWarehouseService {

	private static final Logger log = LoggerFactory.getLogger(ClientWarehouseServiceImpl.class);
	@Autowired
	private ClientWarehouseMySqlRepository clientWarehouseMySqlRepository;

	@Autowired
	private HubService hubService;

	@Override
	public ClientWarehouse getById(Long id) {
		// Unlike getByIdAndIsActiveIsTrue, inactive warehouses are returned too; a missing id
		// gives null.
		Optional<ClientWarehouse> optionalClientWarehouse = clientWarehouseMySqlRepository.findById(id);
		return optionalClientWarehouse.isPresent() ? optionalClientWarehouse.get() : null;
	}

	@Override
	public Map<Long, ClientWarehouse> getCwhMapByIds(List<Long> ids) {
		List<ClientWarehouse> clientWarehouses = clientWarehouseMySqlRepository.findByIdIn(ids);
		// An empty lookup returns an empty map without going through the collector.
		if (CollectionUtils.isEmpty(clientWarehouses)) {
			return new HashMap<>(0);
		}
		// Collectors.toMap throws IllegalStateException on a repeated key, so this relies on each
		// id appearing once in the result.
		return clientWarehouses.stream().collect(Collectors.toMap(ClientWarehouse::getId, Function.identity()));
	}

	@Override
	public ClientWarehouse getByIdAndIsActiveIsTrue(Long id) {
		return clientWarehouseMySqlRepository.findByIdAndIsActiveIsTrue(id);
	}

	@Override
	public Optional<ClientWarehouse> getByIdIgnoreIsActiveCheck(Long id) {
		return clientWarehouseMySqlRepository.findById(id);
	}

	@Override
	public List<ClientWarehouse> getAllClientWarehouses() {
		return clientWarehouseMySqlRepository.findAll();
	}

	@Override
	public Map<Long, ClientWarehouse> getAllClientWarehouseMap() {
		Map<Long, ClientWarehouse> retMap = new HashMap<>();
		List<ClientWarehouse> cwhs = getAllClientWarehouses();
		// Built with put, so a repeated id keeps the last warehouse instead of throwing as toMap
		// would.
		cwhs.forEach(x -> {
			ClientWarehouse warehouse = retMap.put(x.getId(), x);
		});
		return retMap;
	}

	@Override
	public List<ClientWarehouse> getAllClientWarehousesActive() {
		return clientWarehouseMySqlRepository.findByIsActiveIsTrue();
	}

	@Override
	public Hub getNearestHub(Long cwhId) {
		// getById returns null for an unknown id and the overload below dereferences it, so cwhId
		// must exist.
		return getNearestHub(getById(cwhId));
	}

	@Override
	public Hub getNearestHub(ClientWarehouse cwh) {
		// A null hub list leaves the choice of candidate hubs to HubService.
		return hubService.getNearestHub(cwh.getLatitude(), cwh.getLongitude(), null);
	}

	@Override
	public Map<ClientWarehouse, Hub> getNearestHub(Collection<ClientWarehouse> cwhList) {
		// Null or empty input returns null, not an empty map.
		if (CollectionUtils.isEmpty(cwhList)) {
			return null;
		}
		Map<ClientWarehouse, Hub> retMap = new HashMap<>();
		// Active real hubs are loaded once and reused as the candidate list for every warehouse in
		// the loop.
		List<Hub> allHubs = hubService.getAllActiveRealHubs();
		for (ClientWarehouse cwh : cwhList) {
			retMap.put(cwh, hubService.getNearestHub(cwh.getLatitude(), cwh.getLongitude(), allHubs));
		}
		return retMap;
	}

	@Override
	public List<ClientWarehouse> getCwhList(Collection<Long> cwhIdList) {
		return clientWarehouseMySqlRepository.findAllById(cwhIdList);
	}

	@Override
	public Map<Long, ClientWarehouse> getCwhMapByCwhIds(Collection<Long> cwhIds) {
		// Null or empty ids return an empty map without querying.
		if (CollectionUtils.isEmpty(cwhIds)) {
			return new HashMap<>();
		}
		List<ClientWarehouse> clientWarehouses = this.getCwhList(cwhIds);
		Map<Long, ClientWarehouse> cwhMap = new HashMap<>();
		clientWarehouses.forEach(clientWarehouse -> cwhMap.put(clientWarehouse.getId(), clientWarehouse));
		return cwhMap;
	}

	@Override
	public List<ClientWarehouse> getAllClientWarehouseByStateCode(String stateCode) {
		// Derived Like query: stateCode is used as the pattern, so any wildcards must be part of
		// it; only active warehouses match.
		return clientWarehouseMySqlRepository.findByStateCodeLikeAndIsActiveIsTrue(stateCode);
	}

	@Override
	public ClientWarehouseType getClientWareHouseType(DetentionType detentionType) {
		if (null == detentionType) {
			return null;
		}
		// Inverse of getDetentionType: LOADING to ORIGIN, TOUCHING to TOUCHING, UNLOADING to
		// DESTINATION; any other value gives null.
		switch (detentionType) {
		case LOADING:
			return ClientWarehouseType.ORIGIN;
		case TOUCHING:
			return ClientWarehouseType.TOUCHING;
		case UNLOADING:
			return ClientWarehouseType.DESTINATION;
		default:
			return null;
		}
	}

	@Override
	public DetentionType getDetentionType(ClientWarehouseType clientWarehouseType) {
		if (null == clientWarehouseType) {
			return null;
		}
		switch (clientWarehouseType) {
		case ORIGIN:
			return DetentionType.LOADING;
		case TOUCHING:
			return DetentionType.TOUCHING;
		case DESTINATION:
			return DetentionType.UNLOADING;
		default:
			return null;
		}
	}

	@Override
	public Optional<String> getNodeCodeByCwhId(Long cwhId) {
		// Ignores the active flag; a missing warehouse gives Optional.empty, otherwise the node
		// code comes from the warehouse's hub id.
		Optional<ClientWarehouse> optionalClientWarehouse = clientWarehouseMySqlRepository.findById(cwhId);
		if (optionalClientWarehouse.isPresent()) {
			return hubService.getNodeCode(optionalClientWarehouse.get().getHubId());
		}
		return Optional.empty();
	}

}
