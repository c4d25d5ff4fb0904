/*
 * Checks that a trip of the GREEN service is listed as waiting for its temperature report until
 * the report is registered. The test posts a GREEN contract route straight to the CMS host, then
 * publishes a CREATE_TRIP_BOOK message on Kafka instead of calling the create trigger. It polls
 * the service until the trip book is stored, then expects the planning id to be among the pending
 * reports. After the report URL is registered, that URL is read back and the planning id no longer
 * appears as pending.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.service.TripBookService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/** A GREEN trip waits for its temperature report until the report's URL is registered. */
public class GreenReportTest extends BillingAppTestBase {

  @Test
  public void temperatureReportIsPendingUntilRegistered() throws Exception {
    long journeyId = newJourneyId();
    // An offset from the journey id, so the pending-list check cannot match on the journey id by
    // mistake.
    long planningId = journeyId + 7;
    String routeCode = "GREEN_ROUTE_" + journeyId;
    Map<String, Object> route = new LinkedHashMap<>();
    route.put("code", routeCode);
    route.put("clientCode", "LOCAL_CLIENT");
    route.put("serviceType", "GREEN");
    route.put("vehicleType", "TRUCK_19FT");
    route.put("freightCharges", "9000");
    Map<String, String> delhi = new LinkedHashMap<>();
    delhi.put("code", "DEL");
    delhi.put("name", "Delhi");
    Map<String, String> mumbai = new LinkedHashMap<>();
    mumbai.put("code", "MUM");
    mumbai.put("name", "Mumbai");
    route.put("cities", Arrays.asList(delhi, mumbai));
    route.put("attributes", BillingHosts.localRouteContract());
    new RestTemplate().postForObject(hosts.cms.getUrl() + "/master/primecontractroutes", route, String.class);
    Map<String, Object> create = createRequest(journeyId);
    create.put("planningId", planningId);
    create.put("contractRouteCode", routeCode);
    Properties properties = new Properties();
    properties.put("bootstrap.servers", hosts.kafka.getBootstrapServers());
    properties.put("key.serializer", StringSerializer.class.getName());
    properties.put("value.serializer", StringSerializer.class.getName());
    try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties)) {
      // Sent to partition 0 with the journey id as key and the payload_type header naming the
      // message kind; get() blocks until the broker acknowledges, so polling starts only after the
      // message is stored.
      producer.send(new ProducerRecord<>("PRIME_TRIP_BOOK_UPDATE", 0, String.valueOf(journeyId),
          MAPPER.writeValueAsString(create), Collections.singletonList(new RecordHeader("payload_type",
              "CREATE_TRIP_BOOK".getBytes(StandardCharsets.UTF_8))))).get();
    }
    TripBook tripBook = null;
    // Polls up to 60 times at 500 ms, about 30 seconds, and stops as soon as the trip book
    // appears.
    for (int i = 0; i < 60 && tripBook == null; i++) {
      Thread.sleep(500);
      tripBook = context.getBean(TripBookService.class).getTripBookEntryByJourneyId(String.valueOf(journeyId));
    }
    // GREEN calls use callAs with the GREEN business header instead of PRIME.
    assertTrue(callAs("GREEN", HttpMethod.GET, "/green/reports/pending", null).path("response").toString()
        .contains(String.valueOf(planningId)));
    Map<String, Object> report = new LinkedHashMap<>();
    report.put("documentId", 77);
    report.put("documentUrl", "https://s3.amazonaws.com/prime-billing-local/green/" + planningId + ".pdf");
    report.put("uploadedTimestamp", System.currentTimeMillis());
    callAs("GREEN", HttpMethod.POST, "/green/reports/" + planningId + "/register", report);
    assertEquals(report.get("documentUrl"),
        callAs("GREEN", HttpMethod.GET, "/green/reports/" + planningId, null).path("response").asText());
    assertFalse(callAs("GREEN", HttpMethod.GET, "/green/reports/pending", null).path("response").toString()
        .contains(String.valueOf(planningId)));
  }
}
