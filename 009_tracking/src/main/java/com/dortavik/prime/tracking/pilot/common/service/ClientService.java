package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;

import java.util.List;
import java.util.Map;

/**
 * Declares lookups of Client records by code, by Integer id or by ClientBusinessType, plus full
 * listings. It extends the common ClientService by its full name because both share a simple name.
 */
public interface ClientService extends com.dortavik.prime.tracking.common.service.ClientService {

  Client findByClientCode(String clientCode);

  Client findById(Integer id);

  List<Client> getAllClients();

  Map<String, Client> getClientCodeToClientMap();

  /**
   * Resolves the business type from a loaded Client; the next overload resolves it from a client
   * code string.
   */
  ClientBusinessType getClientBusinessType(Client client);

  ClientBusinessType getClientBusinessType(String clientCode);

  List<Client> getClientsForBusinessType(ClientBusinessType clientBusinessType);

  List<Client> getAllNonZoomClients();

  /**
   * Returns a list of Integer values rather than Client objects, unlike getAllNonZoomClients.
   */
  List<Integer> getAllZoomClients();

}
