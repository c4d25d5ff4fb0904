/*
 * Collects journey ids into PodTriggerList documents and posts them to the vehicle tracking
 * service's pod update endpoint. The add methods merge new ids into the first CREATED list,
 * creating one when none exists. An hourly job moves CREATED lists to RUNNING, posts their
 * combined ids and marks them COMPLETED. On failure, it moves CREATED and RUNNING lists to
 * TASK_CREATED and schedules a task whose handler calls sendTriggerWithStatus(TASK_CREATED). The
 * synchronized methods and blocks share this instance's lock, so adding ids and claiming lists
 * never interleave.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.entity.mongo.ScheduleTask;
import com.dortavik.finance.enums.TaskStatus;
import com.dortavik.finance.enums.TaskType;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.scheduleTask.ScheduleTaskService;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.entity.mongo.PodTriggerList;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.PodTriggerStatus;
import com.dortavik.prime.billing.repository.mongo.PodTriggerListRepository;
import com.dortavik.prime.billing.service.PodTriggerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class PodTriggerServiceImpl implements PodTriggerService {
  private static final Logger log = LoggerFactory.getLogger(PodTriggerServiceImpl.class);

  /**
   * The endpoint path is appended directly to this value, so it needs a trailing slash.
   */
  @Value("${vehicle.tracking.url}")
  private String vehicleTrackingUrl;

  @Autowired
  private RestTemplate restTemplate;

  @Autowired
  private PodTriggerListRepository podTriggerListRepository;

  @Autowired
  private ScheduleTaskService scheduleTaskService;

  /**
   * One hour in milliseconds, counted from the end of the previous run.
   */
  @Scheduled(fixedDelay = 3600000L)
  public void sendScheduledTrigger() {
    log.info("Trip Create Scheduler: Sending trigger for created trips ");
    try {
      List<PodTriggerList> triggers;
      // Claiming happens under the same lock as the add methods. Ids added after this point go
      // into a fresh CREATED list, not one already being sent.
      synchronized (this) {
        triggers = getByStatus(PodTriggerStatus.CREATED);
        changeStatusTo(triggers, PodTriggerStatus.RUNNING);
      }
      // The HTTP call runs outside the lock, so adds are not blocked while it waits.
      sendTrigger(triggers);
    } catch (Exception e) {
      log.error("Error Occurred While Sending trigger to pod tool: {}", e);
      // A failure at any step moves every CREATED or RUNNING list to TASK_CREATED, so later hourly
      // runs skip those lists and only the scheduled task resends them.
      synchronized (this) {
        List<PodTriggerList> triggers = getByStatusIn(new ArrayList<PodTriggerStatus>() {{
          add(PodTriggerStatus.CREATED);
          add(PodTriggerStatus.RUNNING);
        }});
        changeStatusTo(triggers, PodTriggerStatus.TASK_CREATED);
      }
      // The task carries only the handler bean name; that handler reloads TASK_CREATED lists when
      // it runs.
      createTask();
    }
  }

  @Override
  public synchronized void addJourneyIdsForTrigger(List<String> journeyIds) {
    PodTriggerList podTriggerList = getActive();
    // Ids containing "-M" are dropped and the rest are parsed as longs, so any other non-numeric
    // id throws NumberFormatException before anything is saved. Duplicates collapse in the set.
    podTriggerList = doAdd(podTriggerList, journeyIds.stream()
        .filter(id -> !id.contains("-M"))
        .map(id -> Long.valueOf(id)).collect(Collectors.toSet()));
    save(podTriggerList);
  }

  @Override
  public synchronized void addTripBooksForTrigger(List<TripBook> tripBooks) {
    PodTriggerList podTriggerList = getActive();
    // Same filtering as above, applied to each TripBook's journey id.
    podTriggerList = doAdd(podTriggerList, tripBooks.stream()
        .filter(tb -> !tb.getJourneyId().contains("-M"))
        .map(tb -> Long.valueOf(tb.getJourneyId()))
        .collect(Collectors.toSet()));
    save(podTriggerList);
  }

  @Override
  public synchronized void addJourneyIdForTrigger(String journeyId) {
    // Unlike the list variants, a single id is added only when the isNumeric check passes.
    // Otherwise the call does nothing.
    if (StringUtils.isNumeric(journeyId)) {
      PodTriggerList podTriggerList = getActive();
      podTriggerList = doAdd(podTriggerList, new HashSet<Long>() {{
        add(Long.valueOf(journeyId));
      }});
      save(podTriggerList);
    }
  }

  @Override
  public void sendTriggerWithStatus(PodTriggerStatus status) {
    // Unlike the hourly job, this runs without the lock and without a RUNNING step. A null or
    // empty result only logs.
    List<PodTriggerList> triggers = getByStatus(status);
    if (CollectionUtils.isEmpty(triggers)) {
      log.info("No trips to send trigger for.");
      return;
    }
    sendTrigger(triggers);
  }

  private void sendTrigger(List<PodTriggerList> triggers) {
    // Ids from all lists are merged into one set, so an id found in several lists is posted once.
    // Lists are marked COMPLETED only after the POST returns; an exception leaves their status
    // unchanged.
    Set<Long> journeyIds = new HashSet<>();
    triggers.forEach(trigger -> journeyIds.addAll(trigger.getJourneyIds()));
    doSendTrigger(journeyIds);
    changeStatusTo(triggers, PodTriggerStatus.COMPLETED);
  }

  private PodTriggerList getActive() {
    // Returns the first CREATED list the repository yields, or null. doAdd treats null as a
    // request to start a new list.
    List<PodTriggerList> list = podTriggerListRepository.findByStatus(PodTriggerStatus.CREATED);
    if (CollectionUtils.isEmpty(list)) {
      return null;
    }
    return list.get(0);
  }

  private List<PodTriggerList> getByStatus(PodTriggerStatus status) {
    return podTriggerListRepository.findByStatus(status);
  }

  private List<PodTriggerList> getByStatusIn(List<PodTriggerStatus> statuses) {
    return podTriggerListRepository.findByStatusIn(statuses);
  }

  private void save(PodTriggerList podTriggerList) {
    podTriggerListRepository.save(podTriggerList);
  }

  private PodTriggerList doAdd(PodTriggerList podTriggerList, Set<Long> journeyIds) {
    if (podTriggerList == null) {
      podTriggerList = new PodTriggerList();
      podTriggerList.setStatus(PodTriggerStatus.CREATED);
      podTriggerList.setJourneyIds(journeyIds);
      return podTriggerList;
    }

    // A list that already has ids gets the new ones added to its own set. A list with a null or
    // empty set takes the incoming set.
    if (!CollectionUtils.isEmpty(podTriggerList.getJourneyIds())) {
        podTriggerList.getJourneyIds().addAll(journeyIds);
    } else {
      podTriggerList.setJourneyIds(journeyIds);
    }
    return podTriggerList;
  }

  private void createTask() {
    ScheduleTask task = new ScheduleTask();
    task.setTaskType(TaskType.TRIP_BOOK_POD_TRIGGER);
    task.setTaskStatus(TaskStatus.SCHEDULED);
    // Must match the bean name in PodTriggerHandler's @Service annotation.
    task.setHandlerClass("podTriggerHandler");
    scheduleTaskService.create(task);
  }

  private void doSendTrigger(Set<Long> journeyIds) {
    HttpHeaders headers = new HttpHeaders();

    // The id set is the request body, sent with empty headers.
    HttpEntity<?> entity = new HttpEntity<>(journeyIds, headers);

    UriComponentsBuilder builder = UriComponentsBuilder
        .fromHttpUrl(vehicleTrackingUrl + "internal/cms/pod/update_fields");

    restTemplate.exchange(builder.build().encode().toUri(), HttpMethod.POST, entity, Response.class);
    log.info("Successfully Sent trigger to vehicle tracking for journeyids: {}", journeyIds);
  }

  /**
   * Sets the status in memory and persists all the lists in one saveAll call.
   */
  private void changeStatusTo(List<PodTriggerList> triggers, PodTriggerStatus status) {
    triggers.forEach(trigger -> trigger.setStatus(status));
    podTriggerListRepository.saveAll(triggers);
  }
}
