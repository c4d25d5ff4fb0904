/*
 * Declares client lookups by client code, the full client list, a map with String keys, and the
 * market client codes.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;

import java.util.List;
import java.util.Map;

public interface ClientService {

  Client findByClientCode(String clientCode);

  List<Client> getAllClients();

  Map<String, Client> getClientCodeToClientMap();

  List<String> getMarketClientCodes();
}
