/*
 * Calls the beans behind the scheduled tasks directly rather than waiting for their timers, then
 * checks what each one leaves behind. The checks cover a running replay container, journeys
 * recorded by the vehicle tracking host, a trip book's new status, and a mail sent with no unsent
 * email record left. Each test sets up its own trip book or queue entries keyed by a journey id
 * from newJourneyId.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.constants.DieselRateSource;
import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.EmailType;
import com.dortavik.prime.billing.enums.PodTriggerStatus;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.event.listenercontainer.ListenerContainer;
import com.dortavik.prime.billing.repository.mongo.PodTriggerListRepository;
import com.dortavik.prime.billing.schedule.EmailTrackingScheduler;
import com.dortavik.prime.billing.schedule.ReplayConsumerTask;
import com.dortavik.prime.billing.service.EmailTrackingService;
import com.dortavik.prime.billing.service.PodTriggerService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.diesel.FscRecalculationService;
import com.dortavik.prime.billing.service.impl.PodTriggerServiceImpl;
import com.dortavik.prime.billing.utils.Constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.http.HttpMethod;

import standins.billing.BillingHosts;

/**
 * The tasks the `schedule` profile runs on their timers, called here on their beans.
 */
public class ScheduledTasksTest extends BillingAppTestBase {

  @Test
  public void replayTaskStartsTheReplayContainer() {
    ListenerContainer container = context.getBean("replayListener", ListenerContainer.class);
    // The container is stopped first, so the assertion can pass only if the task starts it again.
    container.stop();
    context.getBean(ReplayConsumerTask.class).startReplayContainer();
    assertTrue(container.isRunning());
  }

  /** Queued journeys go to vehicle tracking once, mock (-M) journeys never. */
  @Test
  public void podTriggerTaskSendsTheQueuedJourneys() {
    String journeyId = String.valueOf(newJourneyId());
    // Queues the journey and a -M1 variant of it. The filter below keeps only ids that start with
    // this journey, and the one-entry list shows the plain id sent once and the -M1 id not sent.
    context.getBean(PodTriggerService.class).addJourneyIdsForTrigger(Arrays.asList(journeyId, journeyId + "-M1"));
    context.getBean(PodTriggerServiceImpl.class).sendScheduledTrigger();
    assertEquals(Collections.singletonList(journeyId), hosts.vehicleTracking.journeysToRefresh().stream()
        .filter(id -> id.startsWith(journeyId)).collect(java.util.stream.Collectors.toList()));
    // After the send, no queue entry is left in CREATED status.
    assertTrue(context.getBean(PodTriggerListRepository.class).findByStatus(PodTriggerStatus.CREATED).isEmpty());
  }

  /** An unbilled trip whose diesel rate of today is missing becomes DATA_MISSING. */
  @Test
  public void fscDataMissingTaskMarksTripsMissingTodaysRate() throws Exception {
    long id = createTripBook(newJourneyId());
    TripBookService tripBooks = context.getBean(TripBookService.class);
    TripBook tripBook = tripBooks.getTripBookEntryById(id);
    tripBook.setTripBookStatus(TripBookStatus.UNBILLED);
    // The missing price is dated today at midnight in the IST zone; taking the date in another
    // zone could land on a different day.
    tripBook.getFuelSurchargeDetail().setMissingFuelPrices(Collections.singletonList(DieselRateDTO.builder()
        .city("DEL").source(DieselRateSource.IOCL)
        .date(DateTime.now(Constants.IST_ZONE).withTimeAtStartOfDay().getMillis()).build()));
    tripBooks.save(tripBook);
    context.getBean(FscRecalculationService.class).updateStatusWithFscDataMissing();
    assertEquals(TripBookStatus.DATA_MISSING, tripBooks.getTripBookEntryById(id).getTripBookStatus());
  }

  /**
   * A trip on a client-aligned base rate revision contract whose diesel rate moved past the
   * tolerance is mailed to the client's manager.
   */
  @Test
  public void emailTaskMailsTheClientManagerOfTripsPastTheTolerance() throws Exception {
    long journeyId = newJourneyId();
    // A route code per journey keeps this contract apart from routes added by other runs.
    String routeCode = "ALIGNED_ROUTE_" + journeyId;
    Map<String, String> contract = BillingHosts.localRouteContract();
    contract.put("FUEL_SURCHARGE_APPLICABILITY", "CLIENT_ALIGNED_BASE_RATE_REVISION");
    // A base diesel price of 80.00 with a tolerance band of 1 rupee; the trip's rate must move
    // past that band for the mail to go.
    contract.put("DIESEL_PRICE", "80.00");
    contract.put("TOLERANCE_BAND", "APPLICABLE");
    contract.put("TOLERANCE_TYPE", "RUPEE");
    contract.put("TOLERANCE_AMOUNT", "1");
    hosts.cms.addContractRoute(routeCode, "LOCAL_CLIENT", "TRUCK_19FT", "12000",
        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"MUM", "Mumbai"}), contract);
    Map<String, Object> create = createRequest(journeyId);
    create.put("contractRouteCode", routeCode);
    String created = call(HttpMethod.POST, "/tripbooks/trigger/prime/create", create).path("response").asText();
    // Takes the digits after 'TripBookId: ' in the create response, e.g. 'TripBookId: 42 ...'
    // gives 42.
    long id = Long.parseLong(created.replaceAll("TripBookId: (\\d+) .*", "$1"));
    context.getBean(EmailTrackingScheduler.class).sendFuelSurchargeEmails();
    // The mail must go to the local manager, carry the client's subject and name this trip book's
    // id.
    assertTrue(hosts.mail.messages().stream().anyMatch(mail -> mail.contains("To: " + BillingHosts.LOCAL_MANAGER)
        && mail.contains("Subject: Client Local Client Pvt Ltd") && mail.contains("TripBookId : " + id)));
    // Once sent, no unsent FUEL_SURCHARGE_NOTIFICATION email remains for this trip book.
    assertFalse(context.getBean(EmailTrackingService.class).getUnsentEmailsByType(
        EmailType.FUEL_SURCHARGE_NOTIFICATION).stream().anyMatch(email -> email.getTripBookId() == id));
  }
}
