package com.dortavik.prime.dataportal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.dataportal.common.models.FuelPump;
import com.dortavik.prime.dataportal.common.models.User;
import com.dortavik.prime.dataportal.common.service.FuelPumpService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityNotFoundException;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class FuelPumpServiceTest extends DataPortalTestBase {

  @Autowired
  FuelPumpService fuelPumpService;

  /**
   * Null arguments leave the field unset. The pump is saved through the service rather than the
   * repository, and the saved instance is returned.
   */
  private FuelPump pump(String code, String site, String ou, Double lat, Double lng, DateTime expiry,
      Boolean active) {
    return fuelPumpService.save(FuelPump.builder().pumpCode(code).siteCode(site).ouCode(ou)
        .latitude(lat).longitude(lng).expireTimestamp(expiry).isActive(active).build());
  }

  /**
   * The codes are sorted so that the assertions do not depend on the order in which the service
   * returns pumps.
   */
  private static List<String> codes(List<FuelPump> pumps) {
    return pumps.stream().map(FuelPump::getPumpCode).sorted().collect(Collectors.toList());
  }

  private void signIn(String email) {
    SecurityContextHolder.getContext()
        .setAuthentication(new UsernamePasswordAuthenticationToken(email, null));
  }

  // Job: lookups by site code. Rule: the primary pump is the one without an OU code.
  @Test
  public void lookupsBySiteCodeSplitPrimaryFromSecondaryPumps() {
    // A and D have no OU code, so each is the primary pump of its site. S2 therefore has no
    // secondaries, and S9 has no pumps at all, so its primary is null.
    pump("A", "S1", null, null, null, null, null);
    pump("B", "S1", "OU-1", null, null, null, null);
    pump("C", "S1", "OU-2", null, null, null, null);
    pump("D", "S2", null, null, null, null, null);

    assertEquals("A", fuelPumpService.getPrimaryFuelPump("S1").getPumpCode());
    assertEquals(Arrays.asList("B", "C"), codes(fuelPumpService.getSecondaryFuelPumps("S1")));
    assertEquals(Arrays.asList("A", "B", "C"), codes(fuelPumpService.getBySiteCode("S1")));
    assertTrue(fuelPumpService.getSecondaryFuelPumps("S2").isEmpty());
    assertNull(fuelPumpService.getPrimaryFuelPump("S9"));
  }

  // Job: mark expired pumps. Rule: only active pumps whose expiry has passed; each gets a DELETION event.
  @Test
  public void markFuelPumpExpiredDeactivatesOnlyActivePumpsPastExpiry() {
    // DATETIME columns keep whole seconds.
    DateTime now = DateTime.now().withMillisOfSecond(0);
    // Only OLD is expected to expire. These pumps pass a null isActive, yet the loop below expects
    // FUTURE and NONE to read back as active, so a saved pump with no flag must count as active.
    FuelPump expired = pump("OLD", "S1", null, 1.0, 2.0, now.minusHours(1), null);
    pump("FUTURE", "S1", "OU", null, null, now.plusDays(1), null);
    pump("NONE", "S2", null, null, null, null, null);
    // This pump expired three days ago but is already inactive, so the job must leave it alone: no
    // status change and no event.
    pump("INACTIVE", "S3", null, null, null, now.minusDays(3), false);

    fuelPumpService.markFuelPumpExpired();

    for (FuelPump p : fuelPumpService.getAllFuelPumps()) {
      // The expected state per pump: OLD becomes inactive with contract status EXPIRED; every
      // other pump keeps a null status and stays active, except INACTIVE, which stays inactive.
      boolean isExpired = p.getId().equals(expired.getId());
      boolean staysActive = !isExpired && !"INACTIVE".equals(p.getPumpCode());
      assertEquals(p.getPumpCode(), staysActive, p.getIsActive());
      assertEquals(p.getPumpCode(), isExpired ? "EXPIRED" : null, p.getContractStatus());
    }
    // The library maps the Joda expiry itself: it reads back as written.
    assertEquals(now.minusHours(1),
        fuelPumpSqlRepository.findById(expired.getId()).get().getExpireTimestamp());
    // Exactly one event is expected, because only OLD changed state.
    List<JsonNode> events = publishedEvents();
    assertEquals(1, events.size());
    assertEquals("OLD", events.get(0).get("code").asText());
    assertEquals("DELETION", events.get(0).get("nodeEventType").asText());
    assertFalse(events.get(0).get("isActive").asBoolean());
    assertEquals(TOPIC, SNS.getPublished().get(0).getTopicArn());
  }

  // Job: lat/long upsert. Rule: ADDITION unless the pump had both coordinates, then LAT_LNG_UPDATE;
  // each is a NODE_UPDATE_EVENT for a FUEL_PUMP node on the node update topic.
  @Test
  public void upsertLatLongPublishesAdditionThenLatLngUpdate() {
    // BARE has no coordinates and HALF has only a latitude, so the first upsert of each is an
    // ADDITION. BARE's second upsert finds both coordinates set and is a LAT_LNG_UPDATE. The
    // events therefore arrive in call order as ADDITION, LAT_LNG_UPDATE, ADDITION.
    FuelPump bare = pump("BARE", "S1", null, null, null, null, null);
    FuelPump half = pump("HALF", "S2", null, 10.0, null, null, null);

    FuelPump saved = fuelPumpService.upsertFuelPumpLatLong(bare.getId(), 12.5, 77.5);
    fuelPumpService.upsertFuelPumpLatLong(bare.getId(), 12.6, 77.6);
    fuelPumpService.upsertFuelPumpLatLong(half.getId(), 11.0, 78.0);

    // saved keeps the first call's latitude, while the reloaded row shows the second call's
    // values.
    assertEquals(Double.valueOf(12.5), saved.getLatitude());
    FuelPump reloaded = fuelPumpSqlRepository.findById(bare.getId()).get();
    assertEquals(Double.valueOf(12.6), reloaded.getLatitude());
    assertEquals(Double.valueOf(77.6), reloaded.getLongitude());

    List<JsonNode> events = publishedEvents();
    assertEquals(Arrays.asList("ADDITION", "LAT_LNG_UPDATE", "ADDITION"), events.stream()
        .map(e -> e.get("nodeEventType").asText()).collect(Collectors.toList()));
    JsonNode first = events.get(0);
    assertEquals(bare.getId().longValue(), first.get("nodeId").asLong());
    assertEquals("FUEL_PUMP", first.get("nodeType").asText());
    assertEquals(12.5, first.get("latitude").asDouble(), 0);
    assertEquals(1, first.get("clientId").asLong());
    assertEquals(200.0, first.get("radiusInMeters").asDouble(), 0);
    assertEquals("NODE_UPDATE_EVENT", publishedEnvelopes().get(0).get("eventType").asText());
    assertEquals(TOPIC, SNS.getPublished().get(0).getTopicArn());
  }

  // Rule: lastUpdatedBy is the id of the active user signed in; no session user keeps it; an unknown
  // (or inactive) user clears it.
  @Test
  public void upsertLatLongRecordsTheSessionUser() {
    // ops is active and gone is inactive. Traced through the three upserts: signed in as ops, the
    // pump records ops's id; with nobody signed in, the id from the previous call stays; signed in
    // as gone, the lookup comes back empty and the field becomes null.
    User ops = new User();
    ops.setEmail("ops@example.com");
    ops.setIsActive(true);
    ops = userRepository.save(ops);
    User gone = new User();
    gone.setEmail("gone@example.com");
    gone.setIsActive(false);
    userRepository.save(gone);
    FuelPump p = pump("P", "S1", null, null, null, null, null);

    signIn("ops@example.com");
    assertEquals(ops.getId(), fuelPumpService.upsertFuelPumpLatLong(p.getId(), 1.0, 1.0).getLastUpdatedBy());
    SecurityContextHolder.clearContext();
    assertEquals(ops.getId(), fuelPumpService.upsertFuelPumpLatLong(p.getId(), 2.0, 2.0).getLastUpdatedBy());
    signIn("gone@example.com");
    assertNull(fuelPumpService.upsertFuelPumpLatLong(p.getId(), 3.0, 3.0).getLastUpdatedBy());
  }

  @Test(expected = EntityNotFoundException.class)
  public void upsertLatLongOfUnknownPumpThrows() {
    // No pump has id -1, so the upsert has no row to update.
    fuelPumpService.upsertFuelPumpLatLong(-1L, 1.0, 1.0);
  }
}
