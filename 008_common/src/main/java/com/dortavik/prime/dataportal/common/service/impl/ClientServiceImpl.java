/*
 * Delegates client lookups and saves to ClientMySqlRepository.
 */
package com.dortavik.prime.dataportal.common.service.impl;

import com.dortavik.prime.dataportal.common.models.Client;
import com.dortavik.prime.dataportal.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.dataportal.common.service.ClientService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClientServiceImpl implements ClientService {
  @Autowired
  ClientMySqlRepository clientMySqlRepository;

  @Override
  public Client findByClientCode(String code) {
    return clientMySqlRepository.findByCode(code);
  }

  @Override
  public List<Client> findByClientCodes(List<String> codes) {
    return clientMySqlRepository.findByCodeIn(codes);
  }

  @Override
  public Client findById(Integer id) {
    // Unwraps the Optional, so a missing id gives null instead of an empty Optional.
    return clientMySqlRepository.findById(id).orElse(null);
  }

  @Override
  public List<Client> findByIds(List<Integer> ids) {
    // Ids with no matching row are simply left out of the result, so the list can be shorter than
    // the input.
    return clientMySqlRepository.findAllById(ids);
  }

  @Override
  public Client save(Client client) {
    return clientMySqlRepository.save(client);
  }
}
