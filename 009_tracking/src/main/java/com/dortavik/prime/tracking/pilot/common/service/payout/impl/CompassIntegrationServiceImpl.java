/*
 * Keeps a MongoDB queue of CompassRequest rows in step with a remote service reached over HTTP
 * through PrimeRestClient. Rows are built by an entity-type-specific processor from the factory.
 * Active rows already stored with the same entity row codes are saved as inactive before the new
 * rows are saved. Push methods page through pending active rows in entity row code order and send
 * them in chunks of 200. Each acknowledgement is mapped to SUCCESS, INVALID or FAILED and the row
 * is saved back with one retry spent. A status pass asks the service again about rows stored with
 * selected error codes and marks the consumed ones SUCCESS, while four static Prometheus gauges,
 * one per status, move with every status change.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.constants.payout.CompassIntegrationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.payout.CompassIntegrationRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.CompassIntegrationResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.CompassStatusResponseDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassAcknowledgementStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.factory.CompassIntegrationProcessorFactory;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.CompassAcknowledgementPOJO;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.CompassStatusPOJO;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.CompassRequestRepository;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponseException;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponseStatus;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationService;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;

import io.prometheus.client.Gauge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

/**
 * Spring singleton whose only instance state is the injected collaborators and URL parts, so each
 * call keeps its working data in locals and passes it along.
 */
@Service
public class CompassIntegrationServiceImpl implements CompassIntegrationService {
  private static final Logger log =
      LoggerFactory.getLogger(CompassIntegrationServiceImpl.class);
  /**
   * One gauge per acknowledgement status, static and registered in the default Prometheus registry
   * when the class loads, so every instance updates the same counts.
   */
  private static final Gauge compassRequestsCreated =
      Gauge.build().name("compass_requests_created").help("Number of CompassRequest's - created state").register();
  private static final Gauge compassRequestsSuccess =
      Gauge.build().name("compass_requests_success").help("Number of CompassRequest's - success state").register();
  private static final Gauge compassRequestsFailed =
      Gauge.build().name("compass_requests_failed").help("Number of CompassRequest's - failed state").register();
  private static final Gauge compassRequestsInvalid =
      Gauge.build().name("compass_requests_invalid").help("Number of CompassRequest's - invalid state").register();


  /**
   * getProcessor throws NoSuchBeanDefinitionException when no processor exists for a type, which
   * both generate methods catch and turn into PrimeException.
   */
  @Autowired private CompassIntegrationProcessorFactory compassIntegrationProcessorFactory;
  @Autowired private PrimeRestClient primeRestClient;
  @Autowired private CompassRequestRepository compassRequestRepository;

  /**
   * Base address of the service; both endpoint paths are appended by plain string concatenation
   * with no separator added.
   */
  @Value("${compass.internalurl}")
  private String COMPASS_URL;

  @Value("${compass.details.push}")
  private String COMPASS_DETAILS_PUSH;

  /**
   * Status path; getStatusFromCompass also appends the entity code, giving base + path + code.
   */
  @Value("${compass.status.get}")
  private String COMPASS_STATUS_GET;

  /**
   * Builds rows for the time window through the type's processor, saves the currently active rows
   * with the same entity row codes as inactive, then saves the new rows. Returns the number of new
   * rows saved and adds it to the created gauge, so an empty processor result returns zero. Any
   * failure is rethrown as PrimeException; an unknown entity type gets a fixed message and the
   * cause is dropped.
   */
  @Override
  public Long generateCompassData(
      final DateTime startDateTime, final DateTime endDateTime, final CompassEntityType entityType) {
    log.info("generateCompassData - params {}-{}-{}", startDateTime, endDateTime, entityType);
    Long processedEntriesSize = 0L;
    try {
      final List<CompassRequest> requestListToSave =
          compassIntegrationProcessorFactory
              .getProcessor(entityType)
              .getCompassData(startDateTime, endDateTime);
      log.info("entityType-listToSave size: {}-{}", entityType, requestListToSave.size());
      // Runs before the new rows are stored, so the lookup only sees rows saved by earlier runs.
      final List<CompassRequest> oldList =
          markExistingRequestsForInactivation(requestListToSave, entityType);
      log.info("entityType-oldList size {}-{}", entityType, oldList.size());
      saveCompassRequests(oldList);
      final List<CompassRequest> savedRequestList = saveCompassRequests(requestListToSave);
      processedEntriesSize = (long) savedRequestList.size();
      log.info("entityType-savedRequestList size: {}-{}", entityType, savedRequestList.size());
      compassRequestsCreated.inc(processedEntriesSize);
      return processedEntriesSize;
    } catch (NoSuchBeanDefinitionException e) {
      log.error("Entity Type not associated with any bean");
      throw new PrimeException("Entity Type not associated with any bean");
    } catch (Exception e) {
      log.error("Generate Compass Data, check exception", e);
      throw new PrimeException(String.format("Generate Compass Data, check exception %s", e));
    }
  }

  /**
   * Invalid params return quietly. The old rows are saved inactive before the delete records are
   * built; any failure, including an unknown entity type, is rethrown as PrimeException.
   */
  @Override
  public void generateCompassDataOnPayoutDelete(
      final CompassEntityType entityType, final List<String> entityRowCodeList) {
    if (null == entityType || CollectionUtils.isEmpty(entityRowCodeList)) {
      log.info("Invalid params {}-{}", entityType, entityRowCodeList);
      return;
    }
    // The active rows are read once and used twice: they pick the rows to inactivate and feed the
    // processor that builds the delete records.
    final String entityCode = entityType.getEntityCode();
    final List<CompassRequest> existingRequests =
        compassRequestRepository.findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(
            entityCode, entityRowCodeList);
    log.info("entityCode-existingRequests size {}-{}", entityCode, existingRequests.size());
    try {
      final List<CompassRequest> oldList =
          markExistingRequestsForInactivation(existingRequests, entityType);
      log.info("entityType-oldList size {}-{}", entityType, oldList.size());
      saveCompassRequests(oldList);
      // Delete records are built only after the inactivated copies are saved. They are passed
      // straight to the repository, so saveAll is called even when the list is empty.
      final List<CompassRequest> requestListToSave =
          compassIntegrationProcessorFactory
              .getProcessor(entityType)
              .getCompassDataOnPayoutDelete(existingRequests);
      final List<CompassRequest> savedRequestList =
          compassRequestRepository.saveAll(requestListToSave);
      log.info("entityCode-savedRequestList size {}-{}", entityCode, savedRequestList.size());
      compassRequestsCreated.inc(savedRequestList.size());
    } catch (NoSuchBeanDefinitionException e) {
      log.error("Entity Type not associated with any bean");
      throw new PrimeException("Entity Type not associated with any bean", e);
    } catch (Exception e) {
      log.error("Exception: ", e);
      throw new PrimeException("Generate Compass Data on payout delete, check exception", e);
    }
  }

  /**
   * For each entity type, pages through pushable rows, pushes each page and saves it. Pushable
   * rows are active, have a status in STATUS_LIST_TO_CONSIDER and have retries left above zero.
   * The return value counts fetched rows, whether or not their page was pushed and saved without
   * error. A null or empty type list is rejected with PrimeException.
   */
  @Override
  public Long pushExistingCompassData(final List<CompassEntityType> entityTypeList) {
    if (CollectionUtils.isEmpty(entityTypeList)) {
      throw new PrimeException("pushExistingCompassData(all) invalid params");
    }
    log.info("pushExistingCompassData - params {}", entityTypeList);

    Long totalNumberOfProcessedEntries = 0L;
    for (CompassEntityType entityType : entityTypeList) {
      final String entityCode = entityType.getEntityCode();
      log.info("Push data beginning for {}", entityCode);
      int iteration = 1;
      // Keyset cursor: the first page is read with this starting value, and each later page with
      // the last entity row code of the previous page.
      String entityRowCodeGreaterThan = "";
      List<CompassRequest> compassRequestList = new ArrayList<>();
      Long totalNumberOfProcessedEntityEntries = 0L;

      // Body runs at least once per type and repeats only while the page is non-empty and
      // iteration is below DB_READ_ITERATIONS_LIMIT. Since iteration starts at 1, at most LIMIT -
      // 1 pages are read; with a limit of 5, pages are read at iterations 1 to 4.
      do {
        //pages are ordered by entity row code, each one resumes after the last code of the previous page
        compassRequestList = getCompassRequestListToPush(entityCode, entityRowCodeGreaterThan);
        log.info(
            "iteration-entityRowCodeGreaterThan-entityCode-compassRequestList size : {}-{}-{}-{}",
            iteration,
            entityRowCodeGreaterThan,
            entityCode,
            compassRequestList.size());
        List<CompassRequest> updatedList = new ArrayList<>();
        // A failure on one page is logged and swallowed so later pages and types still run. The
        // cursor below still advances past that page, so its rows wait for a later run.
        try {
          updatedList = pushCompassData(compassRequestList);
          log.info("entityCode-updatedList size : {}-{}", entityCode, updatedList.size());
            saveCompassRequests(updatedList);
        } catch (Exception e) {
          log.error("Exception", e);
        }
        if (!CollectionUtils.isEmpty(compassRequestList)) {
          //must take max of entity-row-code based on max code strategy, currently compassRequestList is ordered
          entityRowCodeGreaterThan = compassRequestList.get(compassRequestList.size() - 1).getEntityRowCode();
        }
        iteration++;
        // Adds rows fetched, not rows saved.
        totalNumberOfProcessedEntityEntries += compassRequestList.size();
      } while (!CollectionUtils.isEmpty(compassRequestList)
          && iteration < CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT);
      // Equality means the loop stopped because iteration reached the limit, so rows can remain
      // for the next scheduled run.
      if (CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT == iteration) {
        log.warn("max iterations reached entityCode-{}, remaining to be processed in next scheduler run", entityCode);
      }
      log.info("Push data completed for {} with iterations {} and #entries {}", entityCode, iteration, totalNumberOfProcessedEntityEntries);
      totalNumberOfProcessedEntries += totalNumberOfProcessedEntityEntries;
    }
    log.info("Total data sent size: {}", totalNumberOfProcessedEntries);
    return totalNumberOfProcessedEntries;
  }

  /**
   * Pushes the active rows for the listed codes, whatever their status or retries left. Null type,
   * an empty list, or more than MAX_LIMIT_FOR_PUSH_BY_IDS codes is rejected first. Transport
   * errors do not throw here; they return as error acknowledgements and end as FAILED or INVALID
   * rows. Returns the number of rows found, which is below the number of codes when some codes
   * have no active row.
   */
  @Override
  public Long pushExistingCompassData(
      final CompassEntityType entityType, final List<String> entityRowCodeList) {
    if (null == entityType || CollectionUtils.isEmpty(entityRowCodeList)) {
      throw new PrimeException("pushExistingCompassData(by-ids) invalid params");
    }
    log.info("pushExistingCompassData - params {}-{}", entityType, entityRowCodeList);
    if (CompassIntegrationConstants.MAX_LIMIT_FOR_PUSH_BY_IDS < entityRowCodeList.size()) {
      throw new PrimeException(
          String.format(
              "Will process %d ids at a time",
              CompassIntegrationConstants.MAX_LIMIT_FOR_PUSH_BY_IDS));
    }
    String entityCode = entityType.getEntityCode();
    List<CompassRequest> requestList = getCompassRequestListToPush(entityCode, entityRowCodeList);
    log.info("pushExistingCompassData(by-ids) requestList size {}", requestList.size());
    List<CompassAcknowledgementPOJO> responsePOJOList =
        sendToCompassAndProcessResponse(requestList);
    log.info("pushExistingCompassData(by-ids) responsePOJOList size {}", responsePOJOList.size());

    // Spends one retry on every row and moves the status gauges, as the paged push does.
    updateRequestListFromResponse(requestList, responsePOJOList);

    saveCompassRequests(requestList);
    return (long) requestList.size();
  }

  /**
   * For each entity type, pages through active rows whose app error code is in
   * ERROR_CODES_FOR_STATUS_UPDATE and asks the service whether each was consumed. Consumed rows
   * are saved as SUCCESS. Uses the same keyset paging and iteration limit as the push-all loop.
   * The total counts only rows changed to SUCCESS, not rows read.
   */
  @Override
  public Long updateStatusForFailedFromCompass(List<CompassEntityType> entityTypeList) {
    log.info("updateStatusForFailedFromCompass - params {}", entityTypeList);
    Long totalNumberOfProcessedEntries = 0L;
    for (CompassEntityType entityType : entityTypeList) {
      final String entityCode = entityType.getEntityCode();
      log.info("beginning update status for {}", entityCode);
      int iteration = 1;
      String entityRowCodeGreaterThan = "";
      List<CompassRequest> requestList = new ArrayList<>();
      Long totalNumberOfProcessedEntityEntries = 0L;

      do {
        requestList = getServerFailedReqList(entityCode, entityRowCodeGreaterThan);
        log.info(
            "iteration-entityRowCodeGreaterThan-entityCode-requestList size : {}-{}-{}-{}",
            iteration,
            entityRowCodeGreaterThan,
            entityCode,
            requestList.size());
        List<CompassRequest> updatedList = new ArrayList<>();
        try {
          // toMap throws IllegalStateException on a repeated entity row code; the catch below logs
          // it, and that page then gets no updates.
          Map<String, CompassRequest> requestMap =
              requestList
                  .stream()
                  .collect(
                      Collectors.toMap(CompassRequest::getEntityRowCode, Function.identity()));
          // Rows not reported consumed are left out of the returned list and are not saved.
          updatedList = getUpdatedStatusesFromCompass(requestMap, entityCode);
          log.info("updated status entityType-size {}-{}", entityCode, updatedList.size());
          saveCompassRequests(updatedList);
        } catch (Exception e) {
          log.error("Exception", e);
        }
        if (!CollectionUtils.isEmpty(requestList)) {
          //must take max of entity-row-code based on max code strategy, currently requestList is ordered
          entityRowCodeGreaterThan = requestList.get(requestList.size() - 1).getEntityRowCode();
        }
        iteration++;
        // Adds only rows changed to SUCCESS, so a page with no consumed rows adds zero.
        totalNumberOfProcessedEntityEntries += updatedList.size();
      } while (!CollectionUtils.isEmpty(requestList)
          && iteration < CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT);
      if (CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT == iteration) {
        log.warn("max iterations reached entityCode-{}, remaining to be processed in next scheduler run", entityCode);
      }
      log.info("Push data completed for {} with iterations {} and #entries {}", entityCode, iteration, totalNumberOfProcessedEntityEntries);
      totalNumberOfProcessedEntries += totalNumberOfProcessedEntityEntries;
    }
    log.info("total updated size {}", totalNumberOfProcessedEntries);
    return totalNumberOfProcessedEntries;
  }

  /**
   * Returns the same list instance after updating it in place with the acknowledgement results;
   * null or empty input makes no HTTP call.
   */
  private List<CompassRequest> pushCompassData(List<CompassRequest> requestList) {
    if (CollectionUtils.isEmpty(requestList)) {
      log.info("pushCompassData: null or empty requestList");
      return Collections.emptyList();
    }
    //send to compass
    List<CompassAcknowledgementPOJO> responsePOJOList =
        sendToCompassAndProcessResponse(requestList);
    //update status & other fields
    updateRequestListFromResponse(requestList, responsePOJOList);
    return requestList;
  }

  /**
   * Asks the status endpoint about at most 200 row codes per call, so 450 codes take calls of 200,
   * 200 and 50. Codes come from a hash map's key set, so they are not sent in page order. Only
   * rows the reply marks consumed change: they get status SUCCESS, a cleared error message and app
   * error code 200. Each changed row is added to the result.
   */
  private List<CompassRequest> getUpdatedStatusesFromCompass(
      final Map<String, CompassRequest> requestListMap, final String entityCode) {
    final StopWatch stopWatch = new StopWatch();
    stopWatch.start();
    final List<CompassRequest> updatedResultList = new ArrayList<>();
    final List<List<String>> entityCodeChunkList =
        ListUtils.getChunkList(new ArrayList<>(requestListMap.keySet()), 200);
    IntStream.range(0, entityCodeChunkList.size())
        .forEach(
            index -> {
              final List<String> batchList = entityCodeChunkList.get(index);
              final List<CompassStatusPOJO> pojoList =
                  getStatusFromCompass(entityCode, batchList);
              for (final CompassStatusPOJO pojo : pojoList) {
                CompassRequest request = requestListMap.get(pojo.getEntityRowCode());
                // Captured before any change. For an unconsumed reply the status stays the same,
                // so the gauge update decrements and increments the same gauge and nets zero.
                CompassAcknowledgementStatus beforeStatus = request.getStatus();
                if (pojo.getConsumed()) {
                  request.setStatus(CompassAcknowledgementStatus.SUCCESS);
                  request.setConsumedAtReceiver(pojo.getConsumed());
                  request.setErrorMessage(null);
                  request.setAppErrorCode(HttpStatus.OK.value());
                  updatedResultList.add(request);
                }
                CompassAcknowledgementStatus afterStatus = request.getStatus();
                updatePrometheusMetrics(beforeStatus, afterStatus);
              }
            });
    stopWatch.stop();
    log.info(
        "updatedResultList size: {}, time taken {} sec",
        updatedResultList.size(),
        stopWatch.getTotalTimeSeconds());
    return updatedResultList;
  }

  private List<CompassStatusPOJO> getStatusFromCompass(
      final String entityCode, final List<String> entityRowCodeList) {
    // Body is the chunk's list of row codes; a null reply becomes an empty list, so that chunk
    // updates nothing.
    final String submitUrl = String.format("%s%s%s", COMPASS_URL, COMPASS_STATUS_GET, entityCode);
    final ParameterizedTypeReference<CompassStatusResponseDTO> typeRef =
        new ParameterizedTypeReference<CompassStatusResponseDTO>() {};
    CompassStatusResponseDTO responseDTO =
        primeRestClient.postWithLogsDisabled(
            submitUrl, null, entityRowCodeList, typeRef, true, true);
    if (!Objects.isNull(responseDTO)) {
      return responseDTO.getResponse();
    }
    return Collections.emptyList();
  }

  /**
   * Sends the rows in batches of at most 200 and returns all acknowledgements in batch order. Each
   * batch yields either the service's own list or one generated entry per row, so a failed batch
   * does not stop later batches.
   */
  private List<CompassAcknowledgementPOJO> sendToCompassAndProcessResponse(
      final List<CompassRequest> requestList) {
    final List<CompassAcknowledgementPOJO> resultList = new ArrayList<>();
    final StopWatch stopWatch = new StopWatch();
    stopWatch.start();
    final List<List<CompassRequest>> requestChunksList =
        ListUtils.getChunkList(
            requestList, 200);
    IntStream.range(0, requestChunksList.size())
        .forEach(
            index -> {
              final List<CompassRequest> requestListForBatch = requestChunksList.get(index);
              final CompassIntegrationResponseDTO responseDTO =
                  sendDataToCompass(requestListForBatch);
              // forEach on a sequential IntStream, so appends to the shared list happen in batch
              // order.
              resultList.addAll(
                  processResponseAfterSendingToCompass(requestListForBatch, responseDTO));
            });
    stopWatch.stop();
    log.info("Time taken: {} sec", stopWatch.getTotalTimeSeconds());
    return resultList;
  }

  /**
   * Uses the service's list only when a reply exists, has no error message and holds at least one
   * acknowledgement. Otherwise each row in the batch gets an unconsumed entry with the batch's app
   * error code and message, both null when there is no reply. Every row then has a match in
   * updateRequestListFromResponse, which maps it to FAILED or INVALID.
   */
  private List<CompassAcknowledgementPOJO> processResponseAfterSendingToCompass(
      final List<CompassRequest> requestList, final CompassIntegrationResponseDTO responseDTO) {
    List<CompassAcknowledgementPOJO> responseDTOList;
    if (!Objects.isNull(responseDTO)
        && null == responseDTO.getErrorMessage()
        && !CollectionUtils.isEmpty(responseDTO.getResponse())) {
      responseDTOList = responseDTO.getResponse();
    } else {
      responseDTOList =
          requestList
              .stream()
              .map(
                  request -> {
                    return CompassAcknowledgementPOJO.builder()
                        .entityCode(request.getEntityCode())
                        .entityRowCode(request.getEntityRowCode())
                        .appErrorCode(null == responseDTO ? null : responseDTO.getAppErrorCode())
                        .consumed(Boolean.FALSE)
                        .errorMessage(null == responseDTO ? null : responseDTO.getErrorMessage())
                        .build();
                  })
              .collect(Collectors.toList());
    }
    return responseDTOList;
  }

  /**
   * Converts each row to its request DTO and posts the batch to base + push path. Failures become
   * a reply with no acknowledgements. A PrimeResponseException keeps its app error code and
   * message, so INVALID and FAILED can later be told apart by code; any other exception keeps only
   * its message.
   */
  private CompassIntegrationResponseDTO sendDataToCompass(final List<CompassRequest> requestList) {
    final String submitUrl = COMPASS_URL + COMPASS_DETAILS_PUSH;
    final ParameterizedTypeReference<CompassIntegrationResponseDTO> typeRef =
        new ParameterizedTypeReference<CompassIntegrationResponseDTO>() {};
    final List<CompassIntegrationRequestDTO> requestDTOList =
        requestList
            .stream()
            .map(CompassIntegrationRequestDTO::from)
            .collect(Collectors.toList());
    try {
      return primeRestClient.postWithLogsDisabled(submitUrl, null, requestDTOList, typeRef, true, true);
    } catch (PrimeResponseException e) {
      log.error("primeRestClient primeResponseException ", e);
      return new CompassIntegrationResponseDTO(null, e.getAppErrorCode(), e.getErrorMessage());
    } catch (Exception e) {
      log.error("primeRestClient exception", e);
      return new CompassIntegrationResponseDTO(null, null, e.getLocalizedMessage());
    }
  }

  /**
   * Matches acknowledgements to rows by their code/row-code hash. Each row then takes the consumed
   * flag, error code and message, gets its mapped status, spends one retry and moves the gauges.
   * distinct drops equal acknowledgements first, but two unequal ones with the same hash still
   * make toMap throw IllegalStateException.
   */
  private void updateRequestListFromResponse(
      final List<CompassRequest> requestList,
      final List<CompassAcknowledgementPOJO> responsePOJOList) {
    Map<String, CompassAcknowledgementPOJO> rowCodeToPOJOMap =
        responsePOJOList
            .stream()
            .distinct()
            .collect(
                Collectors.toMap(
                    CompassAcknowledgementPOJO::getCodeRowCodeHash, Function.identity()));
    requestList.forEach(
        req -> {
          CompassAcknowledgementStatus beforeStatus = req.getStatus();
          CompassAcknowledgementPOJO responsePOJO = rowCodeToPOJOMap.get(req.getCodeRowCodeHash());
          req.setConsumedAtReceiver(responsePOJO.getConsumed());
          req.setStatus(getStatusFromResponsePOJO(responsePOJO));
          // Every push spends a retry whatever the outcome; the paged push query only selects rows
          // with retries left above zero.
          req.setRetriesLeft(req.getRetriesLeft() - 1);
          req.setAppErrorCode(responsePOJO.getAppErrorCode());
          req.setErrorMessage(responsePOJO.getErrorMessage());
          CompassAcknowledgementStatus afterStatus = req.getStatus();
          updatePrometheusMetrics(beforeStatus, afterStatus);
        });
  }

  /**
   * A consumed flag of TRUE gives SUCCESS. Otherwise an app error code equal to the
   * microservice-exchange-error code or the bad-request code gives INVALID, and any other code
   * gives FAILED.
   */
  private CompassAcknowledgementStatus getStatusFromResponsePOJO(
      final CompassAcknowledgementPOJO responsePOJO) {
    if (null != responsePOJO.getConsumed() && Boolean.TRUE.equals(responsePOJO.getConsumed())) {
      return CompassAcknowledgementStatus.SUCCESS;
    }
    if (Objects.equals(
            PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode(),
            responsePOJO.getAppErrorCode())
        || Objects.equals(
            PrimeResponseStatus.BAD_REQUEST.getErrorCode(), responsePOJO.getAppErrorCode())) {
      return CompassAcknowledgementStatus.INVALID;
    }
    return CompassAcknowledgementStatus.FAILED;
  }

  /**
   * Loads the active rows of this entity type that share an entity row code with the given rows
   * and sets them inactive in memory only; the caller must save the returned list.
   */
  private List<CompassRequest> markExistingRequestsForInactivation(
      final List<CompassRequest> requestList, final CompassEntityType entityType) {
    List<String> entityRowCodeList =
        requestList
            .stream()
            .map(CompassRequest::getEntityRowCode)
            .collect(Collectors.toList());
    final List<CompassRequest> oldList =
        compassRequestRepository.findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(
            entityType.getEntityCode(), entityRowCodeList);
    return oldList
        .stream()
        .map(
            req -> {
              req.setIsActive(Boolean.FALSE);
              return req;
            })
        .collect(Collectors.toList());
  }

  /**
   * One keyset page of at most 1000 rows, ascending by entity row code, which the callers' cursor
   * update depends on. Rows are active, above the cursor, have a status in STATUS_LIST_TO_CONSIDER
   * and have retries left above zero.
   */
  private List<CompassRequest> getCompassRequestListToPush(final String entityCode, final String entityRowCodeGreaterThan) {
    return compassRequestRepository
        .findTop1000ByEntityCodeAndStatusInAndRetriesLeftGreaterThanAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
            entityCode,
            CompassIntegrationConstants.STATUS_LIST_TO_CONSIDER,
            0,
            entityRowCodeGreaterThan);
  }

  /**
   * Active rows for the listed codes with no status or retry filter; used by the push-by-ids path.
   */
  private List<CompassRequest> getCompassRequestListToPush(
      final String entityCode, final List<String> entityRowCodeList) {
    return compassRequestRepository.findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(
        entityCode, entityRowCodeList);
  }

  /**
   * Same keyset paging as the push query, but filtered by app error code instead of status and
   * retries left.
   */
  private List<CompassRequest> getServerFailedReqList(final String entityCode, final String entityRowCodeGreaterThan) {
    return compassRequestRepository
        .findTop1000ByEntityCodeAndAppErrorCodeInAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
            entityCode,
            CompassIntegrationConstants.ERROR_CODES_FOR_STATUS_UPDATE,
            entityRowCodeGreaterThan);
  }

  /**
   * Null or empty input skips the repository and returns an empty list, which callers use for
   * their counts.
   */
  private List<CompassRequest> saveCompassRequests(
      final List<CompassRequest> compassRequestList) {
    if (CollectionUtils.isEmpty(compassRequestList)) {
      log.warn("Empty or null list for saving");
      return Collections.emptyList();
    }
    return compassRequestRepository.saveAll(compassRequestList);
  }

  /**
   * Moves one count from the old status's gauge to the new status's gauge; equal statuses cancel
   * out.
   */
  private void updatePrometheusMetrics(CompassAcknowledgementStatus beforeStatus, CompassAcknowledgementStatus afterStatus) {
    //prometheus metrics update
    Gauge toDec = getGaugeByStatus(beforeStatus);
    toDec.dec();
    Gauge toInc = getGaugeByStatus(afterStatus);
    toInc.inc();
  }

  /**
   * Each of the four statuses maps to its own gauge; any other constant is logged and counted
   * under the invalid gauge.
   */
  private Gauge getGaugeByStatus(CompassAcknowledgementStatus status) {
    switch (status) {
      case CREATED:
        return compassRequestsCreated;
      case SUCCESS:
        return compassRequestsSuccess;
      case FAILED:
        return compassRequestsFailed;
      case INVALID:
        return compassRequestsInvalid;
      default:
        log.error("Faced with unknown status: {}", status);
        return compassRequestsInvalid;
    }
  }
}
