/*
 * Declares ClientWarehouse lookups by one id, by id lists or collections and by state code,
 * nearest-Hub resolution, and conversion in both directions between DetentionType and
 * ClientWarehouseType. It extends the common ClientWarehouseService by full name because the
 * simple names match.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ClientWarehouseService extends com.dortavik.prime.tracking.common.service.ClientWarehouseService {

  ClientWarehouse getById(Long id);

  /**
   * Takes a List of ids, while getCwhMapByCwhIds accepts any Collection of ids.
   */
  Map<Long, ClientWarehouse> getCwhMapByIds(List<Long> cwhIds);

  ClientWarehouse getByIdAndIsActiveIsTrue(Long id);

  /**
   * The one single-id lookup that wraps its result in Optional; getById and
   * getByIdAndIsActiveIsTrue return the entity type directly.
   */
  Optional<ClientWarehouse> getByIdIgnoreIsActiveCheck(Long clientWhId);

  List<ClientWarehouse> getAllClientWarehouses();

  List<ClientWarehouse> getAllClientWarehousesActive();

  /**
   * The nearest-Hub lookup has three overloads: by id, by entity, and by a collection of entities.
   */
  Hub getNearestHub(Long id);

  Hub getNearestHub(ClientWarehouse clientWarehouse);

  /**
   * The result map is keyed by ClientWarehouse objects, so the entity's equals and hashCode decide
   * which keys count as the same warehouse.
   */
  Map<ClientWarehouse, Hub> getNearestHub(Collection<ClientWarehouse> clientWarehouses);

  List<ClientWarehouse> getCwhList(Collection<Long> ids);

  Map<Long, ClientWarehouse> getAllClientWarehouseMap();

  Map<Long, ClientWarehouse> getCwhMapByCwhIds(Collection<Long> ids);

  List<ClientWarehouse> getAllClientWarehouseByStateCode(String state);

  /**
   * Converts DetentionType to ClientWarehouseType; getDetentionType below converts in the other
   * direction.
   */
  ClientWarehouseType getClientWareHouseType(DetentionType detentionType);

  DetentionType getDetentionType(ClientWarehouseType clientWarehouseType);

  /**
   * Returns Optional, so callers handle a missing node code as an empty result.
   */
  Optional<String> getNodeCodeByCwhId(Long clientWarehouseId);
}
