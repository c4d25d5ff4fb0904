/*
 * Checks ClientService lookups against tables that DataPortalTestBase empties before each test.
 * Codes and ids that exist are found. A single lookup that misses returns null, and a list lookup
 * drops its misses.
 */
package com.dortavik.prime.dataportal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortavik.prime.dataportal.common.models.Client;
import com.dortavik.prime.dataportal.common.service.ClientService;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientServiceTest extends DataPortalTestBase {

  @Autowired
  ClientService clientService;

  /**
   * Returns the instance that save hands back, so the caller gets the generated id.
   */
  private Client client(String code) {
    Client client = new Client();
    client.setCode(code);
    client.setClientName("Client " + code);
    return clientService.save(client);
  }

  // Job: client lookup by code(s) and id(s); a miss is null, or left out of a list.
  @Test
  public void lookupsByCodeAndIdSkipMisses() {
    Client a = client("A");
    Client b = client("B");

    assertEquals("Client B", clientService.findByClientCode("B").getClientName());
    assertNull(clientService.findByClientCode("X"));
    // The result is sorted before it is compared, so only which clients come back is checked, not
    // their order. The unknown code "X" is dropped.
    assertEquals(Arrays.asList("A", "B"), clientService.findByClientCodes(Arrays.asList("B", "X", "A"))
        .stream().map(Client::getCode).sorted().collect(Collectors.toList()));
    assertEquals("A", clientService.findById(a.getId()).getCode());
    // Only two clients exist in the freshly emptied table, so an id 1000 past b's is taken to be
    // unused.
    assertNull(clientService.findById(b.getId() + 1000));
    assertEquals(Arrays.asList(b.getId()), clientService.findByIds(Arrays.asList(b.getId(), b.getId() + 1000))
        .stream().map(Client::getId).collect(Collectors.toList()));
  }
}
