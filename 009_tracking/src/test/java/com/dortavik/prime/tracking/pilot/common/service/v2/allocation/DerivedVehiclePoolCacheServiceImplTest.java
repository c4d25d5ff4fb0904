/*
 * Checks that the derived vehicle pool fetches the whole pool from the pilot service over REST and
 * filters it locally with a Hazelcast predicate. The private client and base URL are set by
 * reflection.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl.DerivedVehiclePoolCacheServiceImpl;
import com.hazelcast.query.Predicate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.test.util.ReflectionTestUtils;

public class DerivedVehiclePoolCacheServiceImplTest {

  private static VehicleCacheObject vehicle(String vehicleNumber) {
    return VehicleCacheObject.builder().vehicleNumber(vehicleNumber).build();
  }

  @Test
  public void theRemotePoolIsFilteredByThePredicate() {
    IPrimeRestClient rest = mock(IPrimeRestClient.class);
    DerivedVehiclePoolCacheServiceImpl service = new DerivedVehiclePoolCacheServiceImpl();
    ReflectionTestUtils.setField(service, "primeRestClient", rest);
    // The base URL is joined with "/cache/vehicle-pool", which is what the exact eq matcher below
    // needs. Any other URL would get the mock's default null instead of the pool.
    ReflectionTestUtils.setField(service, "PILOT_BASE_URL", "http://pilot.internal");
    Map<String, VehicleCacheObject> pool = new HashMap<>();
    pool.put("KA01AB1234", vehicle("KA01AB1234"));
    pool.put("MH12CD5678", vehicle("MH12CD5678"));
    // The stub needs null as the second argument and accepts any value for the two boolean flags.
    when(rest.get(eq("http://pilot.internal/cache/vehicle-pool"), isNull(),
        any(ParameterizedTypeReference.class), anyBoolean(), anyBoolean()))
        .thenReturn(new PrimeResponse<>(pool));

    // Hazelcast's Predicate is written here as a lambda over the map entry, keeping only keys that
    // start with "KA".
    Predicate<String, VehicleCacheObject> karnataka = e -> e.getKey().startsWith("KA");

    // Of the two vehicles the remote pool returns, only the "KA" one survives, keyed by its
    // vehicle number.
    assertEquals(Collections.singleton("KA01AB1234"), service.get(karnataka).keySet());
  }
}
