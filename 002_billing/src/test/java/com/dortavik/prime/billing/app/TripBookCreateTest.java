/*
 * Drives the running billing app end to end, through its HTTP endpoints and through Kafka messages
 * on PRIME_TRIP_BOOK_UPDATE. Each message carries a payload_type header that picks the handler.
 * Handling is asynchronous, so each test publishes with publish and then polls with await until
 * byJourney or detail shows the result. The replay test must run its steps in order: read REPLAY
 * from its start, stop the replayListener container, register the missing route on the CMS host,
 * then restart replay over HTTP. All helpers share the inherited application context, hosts and
 * MAPPER.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.event.listenercontainer.ListenerContainer;
import com.dortavik.prime.billing.repository.mongo.FscDieselMetadataRepository;
import com.dortavik.prime.billing.repository.mongo.ReplayLogKeyMetadataRepository;
import com.dortavik.prime.billing.service.TripBookService;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/**
 * The manual create trigger; each payload type on PRIME_TRIP_BOOK_UPDATE reaches
 * its handler, and a failed message is replayed.
 */
public class TripBookCreateTest extends BillingAppTestBase {

  @Test
  public void createTriggerBuildsTheTripBookFromTheContractRoute() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    // Jackson's path returns a missing node rather than null, so if the response lacks
    // response.staticTripDetails the test fails at the assertions instead of throwing here.
    JsonNode trip = call(HttpMethod.GET, "/tripbooks/" + id, null).path("response").path("staticTripDetails");
    assertEquals(String.valueOf(journeyId), trip.path("journeyId").asText());
    // As the other tests show, the contract route name joins the route's city names with a hyphen,
    // for example Delhi and Chennai give Delhi-Chennai.
    assertEquals("Delhi-Mumbai", trip.path("contractRoute").asText());
  }

  /**
   * Sends one message to partition 0 of PRIME_TRIP_BOOK_UPDATE, with the payload as MAPPER's JSON
   * and the payload type as UTF-8 header bytes. Every message goes to the same partition, so
   * messages are consumed in the order they are sent, which the create-then-update replay test
   * relies on. get() blocks until the broker acknowledges the send, and a failed send surfaces as
   * an exception. A new producer is opened for each call and closed by try-with-resources, which
   * flushes it.
   */
  private static void publish(String key, Object payload, String payloadType) throws Exception {
    Properties properties = new Properties();
    properties.put("bootstrap.servers", hosts.kafka.getBootstrapServers());
    properties.put("key.serializer", StringSerializer.class.getName());
    properties.put("value.serializer", StringSerializer.class.getName());
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties)) {
      producer.send(new ProducerRecord<>("PRIME_TRIP_BOOK_UPDATE", 0, key, MAPPER.writeValueAsString(payload),
          Collections.singletonList(new RecordHeader("payload_type", payloadType.getBytes(StandardCharsets.UTF_8)))))
          .get();
    }
  }

  /** Waits up to 30 s for the condition. */
  private static void await(String failure, Callable<Boolean> condition) throws Exception {
    // 60 tries 500 ms apart give the 30 s budget. The condition is checked before the first sleep,
    // so a condition that already holds returns at once. An exception thrown by the condition is
    // not caught and ends the wait.
    for (int i = 0; i < 60; i++) {
      if (condition.call()) {
        return;
      }
      Thread.sleep(500);
    }
    // Reached only after all 60 tries were false; fail throws an AssertionError carrying the given
    // message.
    fail(failure);
  }

  private static TripBook byJourney(long journeyId) {
    // Reads from the service bean in the application context rather than over HTTP, passing the
    // journey id as a string. A null result means no trip book exists for that journey, which the
    // delete test waits for.
    return context.getBean(TripBookService.class).getTripBookEntryByJourneyId(String.valueOf(journeyId));
  }

  private static String detail(long id) throws Exception {
    // Returns the whole response rendered as JSON text, so callers can look for a value anywhere
    // in the trip book detail with contains.
    return call(HttpMethod.GET, "/tripbooks/" + id, null).toString();
  }

  /**
   * Builds an insertion-ordered map from alternating key and value arguments, for example map("a",
   * 1, "b", 2) gives {a=1, b=2}. A repeated key keeps its last value. An odd argument count throws
   * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
   * ClassCastException.
   */
  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Test
  public void kafkaCreateEventBuildsTheTripBook() throws Exception {
    long journeyId = newJourneyId();
    // The journey id is the message key, the same key the other trip book events in this class
    // use.
    publish(String.valueOf(journeyId), createRequest(journeyId), "CREATE_TRIP_BOOK");
    await("no trip book for journey " + journeyId, () -> byJourney(journeyId) != null);
    assertEquals("Delhi-Mumbai", byJourney(journeyId).getContractRoute());
  }

  /** Waits until the replay topic holds the given number of messages of the key. */
  private static void awaitOnReplayTopic(String key, int count) throws Exception {
    // No group id is set: the consumer takes partition 0 by hand and reads it from the beginning.
    // So every message ever written to REPLAY under the key counts, including those from earlier
    // runs.
    Properties properties = new Properties();
    properties.put("bootstrap.servers", hosts.kafka.getBootstrapServers());
    properties.put("key.deserializer", StringDeserializer.class.getName());
    properties.put("value.deserializer", StringDeserializer.class.getName());
    try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties)) {
      consumer.assign(Collections.singletonList(new TopicPartition("REPLAY", 0)));
      consumer.seekToBeginning(consumer.assignment());
      int found = 0;
      // Stops polling after 60 polls or as soon as count messages are found. Matches are counted
      // across a whole poll batch, so found can pass count, and the exact-count assertion then
      // fails.
      for (int i = 0; i < 60 && found < count; i++) {
        for (ConsumerRecord<String, String> record : consumer.poll(500)) {
          found += key.equals(record.key()) ? 1 : 0;
        }
      }
      assertEquals("messages of " + key + " on the replay topic", count, found);
    }
  }

  /**
   * A create on a route CMS does not know yet fails; the update after it waits on the replay topic
   * behind it, and both are replayed in order once the route is known.
   */
  @Test
  public void failedCreateIsReplayedByTheReplayContainer() throws Exception {
    long journeyId = newJourneyId();
    String key = String.valueOf(journeyId);
    // The route code is built from the journey id, so the CMS host does not know it until it is
    // added below, and the create fails.
    String routeCode = "LATE_ROUTE_" + journeyId;
    Map<String, Object> request = createRequest(journeyId);
    request.put("contractRouteCode", routeCode);
    publish(key, request, "CREATE_TRIP_BOOK");
    // Published after the create, under the same key and partition, so the close must be applied
    // after the trip book exists.
    publish(key, map("journeyId", journeyId, "tripStatus", "CLOSED", "tripCloseTimestamp",
        System.currentTimeMillis()), "UPDATE_TRIP_BOOK");
    // the container replays what the replay topic held when it started: wait for both messages,
    // and end a run another test started before them
    awaitOnReplayTopic(key, 2);
    // Once the key's messages have gone to the replay topic, the replay log key repository holds
    // an entry for that key.
    assertNotNull(context.getBean(ReplayLogKeyMetadataRepository.class).findByKey(key));
    // The container is stopped before the route exists, so no replay pass can retry the create
    // while the route is still unknown. The trigger below then starts a fresh pass.
    context.getBean("replayListener", ListenerContainer.class).stop();
    // Registering the route only now lets the replayed create succeed. Its Delhi and Chennai
    // cities give the Delhi-Chennai name checked at the end.
    hosts.cms.addContractRoute(routeCode, "LOCAL_CLIENT", "TRUCK_19FT", "13000",
        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"CHN", "Chennai"}),
        BillingHosts.localRouteContract());
    call(HttpMethod.POST, "/tripbooks/trigger/start-replay-container", null);
    // Both conditions must hold: a trip book exists and its status is CLOSED, which takes the
    // create and then the update being replayed, in that order.
    await("the replayed create and update made no closed trip book",
        () -> byJourney(journeyId) != null && "CLOSED".equals(byJourney(journeyId).getTripStatus()));
    assertEquals("Delhi-Chennai", byJourney(journeyId).getContractRoute());
  }

  @Test
  public void deleteEventRemovesTheTripBook() throws Exception {
    long journeyId = newJourneyId();
    createTripBook(journeyId);
    publish(String.valueOf(journeyId), map("journeyId", journeyId), "DELETE_TRIP_BOOK");
    await("trip book not deleted", () -> byJourney(journeyId) == null);
  }

  @Test
  public void uploadEventsFillTheTripBook() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    String key = String.valueOf(journeyId);
    publish(key, map("journeyId", journeyId, "grNumbers", Arrays.asList("GR-EV-1")), "DATA_UPLOAD");
    publish(key, map("journeyId", key, "documentId", 9002, "documentName", "POD", "documentUrl",
        "http://127.0.0.1:9444/prime-billing-local/pod-ev-" + journeyId + ".jpg", "hasBeenApproved", true,
        "approvedTimestamp", System.currentTimeMillis()), "DOCUMENT_UPLOAD");
    await("GR number and POD not taken", () -> detail(id).contains("GR-EV-1")
        && detail(id).contains("pod-ev-" + journeyId + ".jpg"));
  }

  @Test
  public void contractUpdateEventTakesTheContractsFields() throws Exception {
    // The contract code takes a fresh journey id as its suffix, so each run's
    // CONTRACT_UPDATE_PAYLOAD matches only this test's route.
    String contractCode = "CON-EV-" + newJourneyId();
    // Posts the route to the CMS master endpoint directly, with an explicit contractCode. The
    // contract updates below are keyed and matched by that code.
    new RestTemplate().postForObject(hosts.cms.getUrl() + "/master/primecontractroutes", map("code",
        "ROUTE-" + contractCode, "contractCode", contractCode, "clientCode", "LOCAL_CLIENT", "vehicleType",
        "TRUCK_19FT", "freightCharges", "12000", "cities", Arrays.asList(map("code", "DEL", "name", "Delhi"),
            map("code", "MUM", "name", "Mumbai")), "attributes", BillingHosts.localRouteContract()), String.class);
    long journeyId = newJourneyId();
    Map<String, Object> create = createRequest(journeyId);
    create.put("contractRouteCode", "ROUTE-" + contractCode);
    String created = call(HttpMethod.POST, "/tripbooks/trigger/prime/create", create).path("response").asText();
    // The create answer is text such as "TripBookId: 42 created", and the regex keeps the digits,
    // giving 42. Text of any other shape is left unchanged by replaceAll, so parseLong throws
    // NumberFormatException.
    long id = Long.parseLong(created.replaceAll("TripBookId: (\\d+) .*", "$1"));
    publish(contractCode, map("contractCode", contractCode, "documentsRequired", Arrays.asList("LR Copy"),
        "customPodFields", Arrays.asList(map("fieldName", "Seal Number")),
        "customClientFields", Arrays.asList(map("fieldName", "PO Number"))), "CONTRACT_UPDATE_PAYLOAD");
    // Only LR Copy is awaited; the custom POD and client field names are checked once it shows up.
    await("contract fields not taken", () -> detail(id).contains("LR Copy"));
    String detail = detail(id);
    assertTrue(detail, detail.contains("Seal Number") && detail.contains("PO Number"));
    // values entered for the fields stay through a later contract update
    call(HttpMethod.PUT, "/tripbooks/" + id + "/user_input", map("clientFields", map("PO Number", "PO-77"),
        "podFields", map("Seal Number", "SEAL-9"), "incidentalCharges", Arrays.asList(), "otherCharges",
        Arrays.asList()));
    // This second update adds E-way Bill. Waiting for that value proves the update was handled
    // before the test checks that PO-77 and SEAL-9 survived it.
    publish(contractCode, map("contractCode", contractCode, "documentsRequired", Arrays.asList("LR Copy",
        "E-way Bill"), "customPodFields", Arrays.asList(map("fieldName", "Seal Number")),
        "customClientFields", Arrays.asList(map("fieldName", "PO Number"))), "CONTRACT_UPDATE_PAYLOAD");
    await("second contract update not taken", () -> detail(id).contains("E-way Bill"));
    detail = detail(id);
    assertTrue(detail, detail.contains("PO-77") && detail.contains("SEAL-9"));
  }

  /**
   * A route's diesel activation stores its FSC metadata; a diesel price published for the trip's
   * day then recalculates the trip's fuel surcharge (through FSC_RECALCULATION events).
   */
  @Test
  public void dieselEventsRecalculateTheFuelSurcharge() throws Exception {
    long journeyId = newJourneyId();
    String routeCode = "FSC_ROUTE_" + journeyId;
    Map<String, String> contract = BillingHosts.localRouteContract();
    // CHN is set as the diesel-rate city even though the route runs Delhi to Mumbai, so the
    // Chennai price is the one that counts.
    contract.put("CITIES_FOR_DIESEL_RATE", "CHN");
    hosts.cms.addContractRoute(routeCode, "LOCAL_CLIENT", "TRUCK_19FT", "12000",
        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"MUM", "Mumbai"}), contract);
    Map<String, Object> create = createRequest(journeyId);
    create.put("contractRouteCode", routeCode);
    call(HttpMethod.POST, "/tripbooks/trigger/prime/create", create);
    // The activation is keyed by route code and names CHN and the IOCL source; these must match
    // the price stored and published below.
    publish(routeCode, map("contractCode", "CON-LOCAL_CLIENT-PRIME", "routeCode", routeCode,
        "fscApplicability", "BILL_AS_SEPARATE_LINE_ITEM", "dieselBillingRateDerivation", "TRIP_START_DATE",
        "billingPeriodType", "MONTHLY", "cities", Arrays.asList("CHN"), "dieselRateSource", "IOCL"),
        "PRIME_ROUTE_ACTIVATION_DIESEL");
    FscDieselMetadataRepository metadata = context.getBean(FscDieselMetadataRepository.class);
    // The recalculation needs the route's FSC metadata, so the test waits for the activation to be
    // stored before publishing any price.
    await("no FSC metadata for " + routeCode, () -> metadata.findByRouteCode(routeCode) != null);
    ZoneId ist = ZoneId.of("Asia/Kolkata");
    // The trip day is the departure timestamp taken in IST, because the derivation is
    // TRIP_START_DATE. The cast requires createRequest to store departureTimestamp as a Long.
    LocalDate tripDay = Instant.ofEpochMilli((Long) create.get("departureTimestamp")).atZone(ist).toLocalDate();
    hosts.metaStore.addDieselPrice("CHN", "IOCL", tripDay, "97.35");
    // validSinceMillis is the start of the trip day in IST, so the published price covers the
    // departure instant.
    publish("IOCL", map("source", "IOCL", "dieselMasterPayloads", Arrays.asList(map("city", "CHN",
        "validSinceMillis", tripDay.atStartOfDay(ist).toInstant().toEpochMilli(), "price", "97.35"))),
        "DIESEL_MASTER_PAYLOAD");
    // compareTo ignores scale, so a stored 97.350 still matches 97.35, where equals would not.
    await("fuel surcharge not recalculated", () -> new java.math.BigDecimal("97.35")
        .compareTo(byJourney(journeyId).getFuelSurchargeDetail().getBillingDieselRate()) == 0);
  }

  @Test
  public void routeRetagEventMovesTheTripToTheNewRoute() throws Exception {
    long journeyId = newJourneyId();
    createTripBook(journeyId);
    String routeCode = "RETAG_ROUTE_" + journeyId;
    hosts.cms.addContractRoute(routeCode, "LOCAL_CLIENT", "TRUCK_19FT", "14000",
        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"BLR", "Bengaluru"}),
        BillingHosts.localRouteContract());
    // Fetches the route as the CMS host serves it and passes its response node as the event's full
    // route DTO.
    JsonNode route = MAPPER.readTree(new RestTemplate().getForObject(
        hosts.cms.getUrl() + "/master/primecontractroutes/" + routeCode, String.class)).path("response");
    // oldRouteCode names the route the trip book leaves. The event is keyed by journey id, like
    // the other trip book events.
    publish(String.valueOf(journeyId), map("journeyId", String.valueOf(journeyId), "oldRouteCode", "LOCAL_ROUTE",
        "primeContractRouteFullDetailDTO", route), "PRIME_ROUTE_RETAG");
    await("trip not retagged", () -> routeCode.equals(byJourney(journeyId).getContractRouteCode()));
    // The new route's Delhi and Bengaluru cities give the expected route name.
    assertEquals("Delhi-Bengaluru", byJourney(journeyId).getContractRoute());
  }
}
