/*
 * Saves a trip book straight through the JPA repository, bypassing the HTTP create trigger, and
 * then reads it back through GET /tripbooks/{id} as a signed-in PRIME user. The book is built in
 * memory with a freight detail, one detention detail and one field property, with each child
 * linked to the book and added to the book's collection, and all of it is saved in a single call.
 * The read-back checks only the id and journey id in the static trip details.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;

import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.prime.billing.entity.mysql.FreightDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.TripBookFieldProperty;
import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;
import com.dortavik.prime.billing.enums.ChargeBasis;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.DetentionCalculationType;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.FieldPropertyType;
import com.dortavik.prime.billing.repository.mysql.TripBookRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/**
 * With the billing service started against the local hosts (MariaDB on 127.0.0.1:3306, the
 * stand-ins of BillingHosts), stores a trip book in MariaDB and reads it back through
 * GET /tripbooks/{id}.
 */
public class PrimeBillingAppStartTest extends BillingAppTestBase {

  @Test
  public void readsBackAStoredTripBook() throws Exception {
    // The save runs with the PRIME business set on the current UserContext; clear then removes it,
    // so later code on this thread starts without it.
    UserContext.current().setBusinessContext(BusinessContext.PRIME);
    TripBook tripBook = new TripBook();
    // A UUID-based journey id cannot clash with the numeric ids that newJourneyId gives other
    // tests.
    String journeyId = "JRN-" + UUID.randomUUID();
    tripBook.setJourneyId(journeyId);
    tripBook.setContractRoute("DEL-MUM");
    tripBook.setCompletionScore(0.5);
    tripBook.setTotalCharges(new BigDecimal("12000.00"));
    FreightDetail freight = new FreightDetail();
    freight.setChargeBasis(ChargeBasis.PER_TRIP);
    freight.setCustomChargeBasis(ChargeBasis.PER_TRIP.name());
    freight.setRatePerChargeBasis(new BigDecimal("12000.00"));
    freight.setFreightCharge(new BigDecimal("12000.00"));
    // Both sides of each relation are set: the child points to the book, and the book's collection
    // holds the child.
    freight.setTripBook(tripBook);
    tripBook.setFreightDetail(freight);
    TripDetentionDetail detention = new TripDetentionDetail();
    detention.setApplicability(DetentionApplicability.NOT_APPLICABLE);
    detention.setCalculationType(DetentionCalculationType.FIXED_PER_HOUR);
    detention.setRate(BigDecimal.ZERO);
    detention.setTripBook(tripBook);
    tripBook.getTripDetentionDetails().add(detention);
    TripBookFieldProperty detentionProperty = new TripBookFieldProperty();
    detentionProperty.setFieldName("POD_CHECK_IN|CWH1");
    detentionProperty.setSection(FieldPropertySection.DETENTION_CHARGE_SECTION.getSectionName());
    detentionProperty.setIsMandatory(false);
    detentionProperty.setIsApplicable(false);
    detentionProperty.setIsAvailable(false);
    detentionProperty.setIsValueFilled(false);
    detentionProperty.setIsUserEdited(false);
    detentionProperty.setPropertyType(FieldPropertyType.NONE);
    detentionProperty.setTripBook(tripBook);
    tripBook.getTripBookFieldProperties().add(detentionProperty);
    // The id generated on save is the one the GET request below uses.
    Long id = context.getBean(TripBookRepository.class).save(tripBook).getId();
    UserContext.clear();

    // The same headers as the base class's callAs, built by hand and with no content type, since
    // the GET has no body.
    HttpHeaders headers = new HttpHeaders();
    headers.set("Authorization", "Bearer " + BillingHosts.LOCAL_TOKEN);
    headers.set("Business", "PRIME");
    String port = context.getEnvironment().getProperty("local.server.port");
    String body = new RestTemplate().exchange("http://127.0.0.1:" + port + "/tripbooks/" + id, HttpMethod.GET,
        new HttpEntity<>(headers), String.class).getBody();
    JsonNode trip = new ObjectMapper().readTree(body).path("response").path("staticTripDetails");
    // Only the id and journey id are compared, so the other saved fields are not checked here.
    assertEquals(id.longValue(), trip.path("id").asLong());
    assertEquals(journeyId, trip.path("journeyId").asText());
  }
}
