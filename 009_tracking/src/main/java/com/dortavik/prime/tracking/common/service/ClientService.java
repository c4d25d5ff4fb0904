package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;

/**
 * The ClientService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.ClientService
 * extends it, so the one implementation serves both.
 */
public interface ClientService {
  ClientBusinessType getClientBusinessType(Client client);
  ClientBusinessType getClientBusinessType(String clientCode);
}
