/*
 * Contract for looking up clients by code or id and for saving them.
 */
package com.dortavik.prime.dataportal.common.service;

import com.dortavik.prime.dataportal.common.models.Client;

import java.util.List;

public interface ClientService {
  Client findByClientCode(String code);

  List<Client> findByClientCodes(List<String> codes);

  Client findById(Integer id);

  List<Client> findByIds(List<Integer> ids);

  Client save(Client client);
}
