/*
 * Reads clients from the MySQL repository in four ways: by code, all of them, as a map keyed by
 * code, or just the codes of market clients.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ClientServiceImpl implements ClientService{

    @Autowired
    ClientMySqlRepository clientMySqlRepository;

    @Override
    public Client findByClientCode(String clientCode){
        return clientMySqlRepository.findByCode(clientCode);
    }

    @Override
    public List<Client> getAllClients() {
        // Loads every client in one call with no filter.
        return clientMySqlRepository.findAll();
    }

    @Override
    public Map<String, Client> getClientCodeToClientMap() {
        Map<String, Client> clientMap = new HashMap<>();
        List<Client> allClients = clientMySqlRepository.findAll();
        // Clients sharing a code collapse to one entry, and the one later in findAll order wins.
        allClients.forEach(client -> {
            Client client1 = clientMap.put(client.getCode(), client);
        });
        return clientMap;
    }

    @Override
    public List<String> getMarketClientCodes() {
        List<Client> marketClients = clientMySqlRepository.findMarketClientCodes();
        List<String> clientCodes = new ArrayList<>();
        // A null or empty result still yields an empty list, never null.
        if (CollectionUtils.isEmpty(marketClients))
            return clientCodes;
        // Codes keep the order in which the repository returned the clients, and duplicate codes
        // are kept.
        marketClients.forEach(x -> {
            clientCodes.add(x.getCode());
        });
        return clientCodes;
    }
}
