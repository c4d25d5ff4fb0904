/*
 * Checks the service's utility endpoints, using call and a plain RestTemplate. It covers
 * refreshing vehicle types into the Hazelcast map, /ping, /feign, the signed-in user, and storing
 * a schedule task.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortavik.prime.billing.config.HazelcastConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.hazelcast.core.HazelcastInstance;

import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/** Cache refresh, liveness and CMS reach, the signed-in user, a schedule task. */
public class ServiceControllersTest extends BillingAppTestBase {

  @Test
  public void cacheRefreshReloadsVehicleTypesFromTheMetaStore() throws Exception {
    // getMap returns the shared distributed map, so clearing it here empties it for the service
    // too, and the refresh must fill it again.
    Map<String, String> codes = context.getBean(HazelcastInstance.class).getMap(HazelcastConfig.VEHICLETYPE_CODE_MAP);
    codes.clear();
    call(HttpMethod.GET, "/caches/refresh", null);
    assertEquals("19 ft truck", codes.get("TRUCK_19FT"));
  }

  @Test
  public void cacheRefreshReplacesAStaleVehicleTypeAtTheSameCount() throws Exception {
    Map<String, String> codes = context.getBean(HazelcastInstance.class).getMap(HazelcastConfig.VEHICLETYPE_CODE_MAP);
    call(HttpMethod.GET, "/caches/refresh", null);
    // Swaps the real code for a stale one so the map keeps its size; the refresh must still
    // restore the real entry and drop the stale one.
    codes.remove("TRUCK_19FT");
    codes.put("TRUCK_19FT_OLD", "19 ft truck (old)");
    call(HttpMethod.GET, "/caches/refresh", null);
    assertEquals("19 ft truck", codes.get("TRUCK_19FT"));
    assertFalse(codes.containsKey("TRUCK_19FT_OLD"));
  }

  @Test
  public void pingFeignAndUserProfile() throws Exception {
    // /ping is fetched with a bare RestTemplate and its body parsed here.
    JsonNode ping = MAPPER.readTree(new RestTemplate().getForObject(url("/ping"), String.class));
    assertEquals("alive", ping.path("status").asText());
    assertEquals("[\"PRIME\"]", call(HttpMethod.GET, "/feign", null).path("response").toString());
    assertEquals(BillingHosts.LOCAL_USER, call(HttpMethod.GET, "/prime-billing/user", null)
        .path("response").path("username").asText());
  }

  @Test
  public void scheduleTaskIsStored() throws Exception {
    JsonNode task = call(HttpMethod.POST, "/scheduletasks", null);
    assertEquals("tripDocumentsExtractionHandler", task.path("handlerClass").asText());
    // The stored task must come back with an id.
    assertFalse(task.path("id").asText().isEmpty());
  }
}
