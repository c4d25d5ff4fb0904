/*
 * Keeps a store of CompassRequest rows in step with entity changes and delivers them to a remote
 * Compass service over the REST client. The generate methods ask the processor chosen for an
 * entity type to build rows, deactivate any active rows with the same row codes, and save both.
 * The push methods read pending active rows in pages, send them in batches, match each
 * acknowledgement back to its row by a code hash, and save the new status, error and retry count.
 * updateStatusForFailedFromCompass pages through rows with selected error codes and asks Compass
 * which were consumed, marking those as succeeded. The repository and the configured URL parts are
 * the only shared state.
 */
package com.dortavik.prime.compassintegration.core.service.impl;

import com.dortavik.prime.compassintegration.core.constants.CompassIntegrationConstants;
import com.dortavik.prime.compassintegration.core.dto.CompassIntegrationRequestDTO;
import com.dortavik.prime.compassintegration.core.dto.CompassIntegrationResponseDTO;
import com.dortavik.prime.compassintegration.core.dto.CompassStatusResponseDTO;
import com.dortavik.prime.compassintegration.core.enums.CompassAcknowledgementStatus;
import com.dortavik.prime.compassintegration.core.enums.CompassEntityType;
import com.dortavik.prime.compassintegration.core.exceptions.PrimeException;
import com.dortavik.prime.compassintegration.core.factory.CompassIntegrationProcessorFactory;
import com.dortavik.prime.compassintegration.core.model.mongo.CompassRequest;
import com.dortavik.prime.compassintegration.core.pojo.CompassAcknowledgementPOJO;
import com.dortavik.prime.compassintegration.core.pojo.CompassStatusPOJO;
import com.dortavik.prime.compassintegration.core.repository.mongo.CompassRequestRepository;
import com.dortavik.prime.compassintegration.core.restclient.PrimeResponseException;
import com.dortavik.prime.compassintegration.core.restclient.PrimeResponseStatus;
import com.dortavik.prime.compassintegration.core.restclient.RestClient;
import com.dortavik.prime.compassintegration.core.service.CompassIntegrationService;
import com.dortavik.prime.compassintegration.core.util.ListUtils;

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
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

@Service
public class CompassIntegrationServiceImpl implements CompassIntegrationService {

  private static final Logger log = LoggerFactory.getLogger(CompassIntegrationServiceImpl.class);

  /**
   * Supplies the per-entity-type processor; the NoSuchBeanDefinitionException from getProcessor is
   * what the generate methods turn into the "not associated with any bean" error.
   */
  @Autowired
  private CompassIntegrationProcessorFactory compassIntegrationProcessorFactory;

  @Autowired
  @Qualifier("compassIntegrationRestClient")
  private RestClient restClient;

  @Autowired
  private CompassRequestRepository compassRequestRepository;

  /**
   * The three URL properties are joined by plain concatenation (base plus push path, or base plus
   * status path plus entity code), so any separating slashes must be part of the configured
   * values.
   */
  @Value("${compass.internalurl}")
  private String COMPASS_URL;

  @Value("${compass.details.push}")
  private String COMPASS_DETAILS_PUSH;

  @Value("${compass.status.get}")
  private String COMPASS_STATUS_GET;

  /**
   * Returns the number of new rows saved, or 0 when the processor returns none, because
   * saveCompassRequests returns an empty list for empty input without calling the repository. Any
   * failure, including a PrimeException raised inside, is rethrown as a PrimeException whose
   * message embeds the original exception text.
   */
  @Override
  public Long generateCompassData(final DateTime startDateTime, final DateTime endDateTime,
                                  final CompassEntityType entityType) {
    log.info("generateCompassData - params {}-{}-{}", startDateTime, endDateTime, entityType);
    Long processedEntriesSize = 0L;
    try {
      final List<CompassRequest> requestListToSave =
          compassIntegrationProcessorFactory.getProcessor(entityType).getCompassData(
              startDateTime, endDateTime);
      log.info("entityType-listToSave size: {}-{}", entityType, requestListToSave.size());
      // The active rows with the same row codes are looked up before the new rows are saved, so
      // only previously stored rows are found. They are saved as inactive first, and if saving the
      // new list then fails they stay inactive.
      final List<CompassRequest> oldList = markExistingRequestsForInactivation(
          requestListToSave, entityType);
      log.info("entityType-oldList size {}-{}", entityType, oldList.size());
      saveCompassRequests(oldList);
      final List<CompassRequest> savedRequestList = saveCompassRequests(requestListToSave);
      processedEntriesSize = (long) savedRequestList.size();
      log.info("entityType-savedRequestList size: {}-{}", entityType, savedRequestList.size());
    } catch (final NoSuchBeanDefinitionException e) {
      log.error("Entity Type not associated with any bean");
      throw new PrimeException("Entity Type not associated with any bean");
    } catch (final Exception e) {
      log.error("Generate Compass Data, check exception", e);
      throw new PrimeException(String.format("Generate Compass Data, check exception %s", e));
    }
    return processedEntriesSize;
  }

  /**
   * Does nothing when the entity type is null or no row codes are given. Only codes that still
   * have an active row reach the processor; codes with none are dropped without notice, and an
   * empty match still goes through inactivation and the processor call.
   */
  @Override
  public void generateCompassDataOnDelete(final CompassEntityType entityType,
      final List<String> entityRowCodeList) {
    if (null == entityType || CollectionUtils.isEmpty(entityRowCodeList)) {
      log.info("Invalid params {}-{}", entityType, entityRowCodeList);
      return;
    }
    final String entityCode = entityType.getEntityCode();
    final List<CompassRequest> existingRequests = compassRequestRepository
        .findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(entityCode, entityRowCodeList);
    log.info("entityCode-existingRequests size {}-{}", entityCode, existingRequests.size());
    List<CompassRequest> requestListToSave;
    List<CompassRequest> savedRequestList;
    try {
      // The old rows are saved as inactive before the processor builds the delete records. If the
      // processor fails, they stay inactive, and the failure is rethrown as PrimeException.
      final List<CompassRequest> oldList = markExistingRequestsForInactivation(
          existingRequests, entityType);
      log.info("entityType-oldList size {}-{}", entityType, oldList.size());
      saveCompassRequests(oldList);
      requestListToSave = compassIntegrationProcessorFactory.getProcessor(entityType)
          .getCompassDataOnDelete(existingRequests);
      // This calls the repository directly rather than saveCompassRequests, so an empty list from
      // the processor is still passed to saveAll.
      savedRequestList = compassRequestRepository.saveAll(requestListToSave);
      log.info("entityCode-savedRequestList size {}-{}", entityCode, savedRequestList.size());
    } catch (final NoSuchBeanDefinitionException e) {
      log.error("Entity Type not associated with any bean");
      throw new PrimeException("Entity Type not associated with any bean", e);
    } catch (final Exception e) {
      log.error("Exception: ", e);
      throw new PrimeException("Generate Compass Data on delete, check exception", e);
    }
  }

  /**
   * Pushes every pending row for each entity type, page by page, and returns the number of rows
   * fetched, not the number acknowledged. A failure while sending or saving one page is logged and
   * the loop goes on to the next page, so that page's rows keep their old status and retry count.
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
      String entityRowCodeGreaterThan = "";
      List<CompassRequest> compassRequestList = new ArrayList<>();
      Long totalNumberOfProcessedEntityEntries = 0L;
      // With a limit of L the loop handles at most L - 1 pages per entity type: if L were 3, pages
      // run at iterations 1 and 2, the counter becomes 3 and the condition ends the loop. An empty
      // page also ends it.
      do {
        compassRequestList = getCompassRequestListToPush(entityCode, entityRowCodeGreaterThan);
        log.info("iteration-entityRowCodeGreaterThan-entityCode-compassRequestList size : {}-{}-{}-{}",
            iteration, entityRowCodeGreaterThan, entityCode, compassRequestList.size());
        List<CompassRequest> updatedList = new ArrayList<>();
        try {
          updatedList = pushCompassData(compassRequestList);
          log.info("entityCode-updatedList size : {}-{}", entityCode, updatedList.size());
          saveCompassRequests(updatedList);
        } catch (Exception e) {
          log.error("Exception", e);
        }
        // The next page starts after this page's last row code, which depends on
        // getCompassRequestListToPush returning rows ordered by entityRowCode. Rows that stay
        // pending after this push are not read again until the next call.
        if(!CollectionUtils.isEmpty(compassRequestList)) {
          entityRowCodeGreaterThan = compassRequestList.get(compassRequestList.size() - 1)
              .getEntityRowCode();
        }
        iteration++;
        totalNumberOfProcessedEntityEntries += compassRequestList.size();
      } while(!CollectionUtils.isEmpty(compassRequestList)
          && iteration < CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT);

      // Reaching the cap leaves the counter equal to the limit; rows past the last page read are
      // left for a later call.
      if(CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT == iteration) {
        log.warn("max iterations reached entityCode-{}, remaining to be processed in next scheduler run", entityCode);
      }
      log.info("Push data completed for {} with iterations {} and #entries {}", entityCode,
          iteration, totalNumberOfProcessedEntityEntries);
      totalNumberOfProcessedEntries += totalNumberOfProcessedEntityEntries;
    }
    log.info("Total data sent size: {}", totalNumberOfProcessedEntries);
    return totalNumberOfProcessedEntries;
  }

  /**
   * Pushes a bounded set of rows by code, without paging and whatever their status or retries
   * left, because the by-list lookup filters only on entity code, row code and active flag.
   * Unknown or inactive codes are skipped, and the return value is the number of rows found.
   * sendDataToCompass turns REST failures into per-row failures, but any other exception reaches
   * the caller.
   */
  @Override
  public Long pushExistingCompassData(final CompassEntityType entityType,
                                      final List<String> entityRowCodeList) {
    if (null == entityType || CollectionUtils.isEmpty(entityRowCodeList)) {
      throw new PrimeException("pushExistingCompassData(by-ids) invalid params");
    }

    log.info("pushExistingCompassData - params {}-{}", entityType, entityRowCodeList);
    // The size check runs after the null and empty check, so an over-limit list is rejected before
    // any database read.
    if(CompassIntegrationConstants.MAX_LIMIT_FOR_PUSH_BY_IDS < entityRowCodeList.size()) {
      throw new PrimeException(String.format("Will process %d ids at a time", CompassIntegrationConstants.MAX_LIMIT_FOR_PUSH_BY_IDS));
    }
    final String entityCode = entityType.getEntityCode();
    final List<CompassRequest> requestList =
        getCompassRequestListToPush(entityCode, entityRowCodeList);
    log.info("pushExistingCompassData(by-ids) requestList size {}", requestList.size());

    final List<CompassAcknowledgementPOJO> responsePOJOList =
        sendToCompassAndProcessResponse(requestList);
    log.info("pushExistingCompassData(by-ids) responsePOJOList size {}", responsePOJOList.size());

    updateRequestListFromResponse(requestList, responsePOJOList);
    saveCompassRequests(requestList);

    return (long) requestList.size();
  }

  /**
   * Pages through active rows whose appErrorCode is in ERROR_CODES_FOR_STATUS_UPDATE and marks as
   * SUCCESS those that Compass reports as consumed; the return counts only those updated rows. A
   * null entityTypeList is not checked and fails at the for loop.
   */
  @Override
  public Long updateStatusForFailedFromCompass(final List<CompassEntityType> entityTypeList) {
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
        log.info("iteration-entityRowCodeGreaterThan-entityCode-requestList size : {}-{}-{}-{}",
            iteration, entityRowCodeGreaterThan, entityCode, requestList.size());
        List<CompassRequest> updatedList = new ArrayList<>();
        try {
          // Collectors.toMap throws IllegalStateException if two rows in a page share an
          // entityRowCode. That exception, or any REST error from getStatusFromCompass, is caught
          // below and nothing in the page is saved.
          final Map<String, CompassRequest> requestMap = requestList.stream().collect(
              Collectors.toMap(CompassRequest::getEntityRowCode, Function.identity()));
          updatedList = getUpdatedStatusesFromCompass(requestMap, entityCode);
          log.info("updated status entityType-size {}-{}", entityCode, updatedList.size());
          saveCompassRequests(updatedList);
        } catch (Exception e) {
          log.error("Exception", e);
        }
        // Paging moves past this page whether or not any row was updated, so rows still unconsumed
        // are not checked again until the next call.
        if(!CollectionUtils.isEmpty(requestList)) {
          entityRowCodeGreaterThan = requestList.get(requestList.size() - 1)
              .getEntityRowCode();
        }
        iteration++;
        totalNumberOfProcessedEntityEntries += updatedList.size();
      } while(!CollectionUtils.isEmpty(requestList)
          && iteration < CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT);

      if(CompassIntegrationConstants.DB_READ_ITERATIONS_LIMIT == iteration) {
        log.warn("max iterations reached entityCode-{}, remaining to be processed in next scheduler run", entityCode);
      }
      log.info("Push data completed for {} with iterations {} and #entries {}", entityCode,
          iteration, totalNumberOfProcessedEntityEntries);
      totalNumberOfProcessedEntries += totalNumberOfProcessedEntityEntries;
    }
    log.info("total updated size {}", totalNumberOfProcessedEntries);
    return totalNumberOfProcessedEntries;
  }

  @Override
  public String getGreeting() {
    return "Hello From Prime Compass Integration";
  }

  /**
   * Updates the given rows in place and returns the same list, so the caller saves the very
   * objects it fetched. A null or empty list returns an empty list without any REST call.
   */
  private List<CompassRequest> pushCompassData(final List<CompassRequest> requestList) {
    if(CollectionUtils.isEmpty(requestList)) {
      log.info("pushCompassData: null or empty requestList");
      return Collections.emptyList();
    }
    final List<CompassAcknowledgementPOJO> responsePOJOList =
        sendToCompassAndProcessResponse(requestList);
    updateRequestListFromResponse(requestList, responsePOJOList);
    return requestList;
  }

  /**
   * Splits the page's row codes into chunks with ListUtils.getChunkList and
   * STATUS_CHECK_BATCH_SIZE, then queries Compass once per chunk and matches the returned entries
   * to rows by entityRowCode. Only rows reported as consumed are changed and returned: status
   * SUCCESS, error cleared and appErrorCode set to 200, which also changes the field that
   * getServerFailedReqList filters on. Rows reported unconsumed stay as they were, and no retry
   * count is touched here.
   */
  private List<CompassRequest> getUpdatedStatusesFromCompass(
      final Map<String, CompassRequest> requestListMap, final String entityCode) {
    final StopWatch stopWatch = new StopWatch();
    stopWatch.start();
    final List<CompassRequest> updatedResultList = new ArrayList<>();
    final List<List<String>> entityCodeChunkList = ListUtils.getChunkList(
        new ArrayList<String>(requestListMap.keySet()), CompassIntegrationConstants.STATUS_CHECK_BATCH_SIZE);
    IntStream.range(0, entityCodeChunkList.size()).forEach(index -> {
      final List<String> batchList = entityCodeChunkList.get(index);
      final List<CompassStatusPOJO> pojoList = getStatusFromCompass(entityCode, batchList);
      for (final CompassStatusPOJO pojo : pojoList) {
        final CompassRequest request = requestListMap.get(pojo.getEntityRowCode());
        // getConsumed is unboxed here, so each status entry must carry a non-null consumed flag.
        // Its entityRowCode must also be one of the requested keys, or the map lookup finds no
        // row.
        if(pojo.getConsumed()) {
          request.setStatus(CompassAcknowledgementStatus.SUCCESS);
          request.setConsumedAtReceiver(pojo.getConsumed());
          request.setErrorMessage(null);
          request.setAppErrorCode(HttpStatus.OK.value());
          updatedResultList.add(request);
        }
      }
    });
    stopWatch.stop();
    log.info("updatedResultList size: {}, time taken {} sec", updatedResultList.size(),
        stopWatch.getTotalTimeSeconds());
    return updatedResultList;
  }

  /**
   * Posts the row codes to the status endpoint for the entity code and returns the response list,
   * or an empty list when the client returns null. Exceptions from the client are not caught here.
   */
  private List<CompassStatusPOJO> getStatusFromCompass(final String entityCode,
      final List<String> entityRowCodeList) {
    final String submitUrl =
        String.format("%s%s%s", COMPASS_URL, COMPASS_STATUS_GET, entityCode);
    final ParameterizedTypeReference<CompassStatusResponseDTO> typeRef =
        new ParameterizedTypeReference<CompassStatusResponseDTO>() {
        };
    final CompassStatusResponseDTO responseDTO =
        restClient.postWithLogsDisabled(submitUrl, null, entityRowCodeList, typeRef, true, true);
    if (!Objects.isNull(responseDTO)) {
      return responseDTO.getResponse();
    }
    return Collections.emptyList();
  }

  /**
   * Sends the rows in chunks from ListUtils.getChunkList with SEND_DATA_BATCH_SIZE, one POST per
   * chunk, and joins the acknowledgements in chunk order. A failed chunk does not stop the later
   * chunks, because sendDataToCompass turns exceptions into an error response.
   */
  private List<CompassAcknowledgementPOJO> sendToCompassAndProcessResponse(
      final List<CompassRequest> requestList) {
    final List<CompassAcknowledgementPOJO> resultList = new ArrayList<>();
    final StopWatch stopWatch = new StopWatch();
    stopWatch.start();

    final List<List<CompassRequest>> requestChunksList =
        ListUtils.getChunkList(requestList, CompassIntegrationConstants.SEND_DATA_BATCH_SIZE);
    IntStream.range(0, requestChunksList.size()).forEach(index -> {
      final List<CompassRequest> requestListForBatch = requestChunksList.get(index);
      final CompassIntegrationResponseDTO responseDTO = sendDataToCompass(requestListForBatch);
      resultList.addAll(
          processResponseAfterSendingToCompass(requestListForBatch, responseDTO));
    });
    stopWatch.stop();
    log.info("Time taken: {} sec", stopWatch.getTotalTimeSeconds());
    return resultList;
  }

  /**
   * A null response, one with an error message, or one with an empty response list makes every row
   * in the chunk fail. Each row gets an acknowledgement with consumed false and the response's app
   * error code and message, both null when the response itself is null. Otherwise the remote list
   * is returned as received, so rows it leaves out get no acknowledgement.
   */
  private List<CompassAcknowledgementPOJO> processResponseAfterSendingToCompass(
      final List<CompassRequest> requestList,
      final CompassIntegrationResponseDTO responseDTO) {
    List<CompassAcknowledgementPOJO> responseDTOList;
    if (Objects.isNull(responseDTO) || (null != responseDTO.getErrorMessage())
        || CollectionUtils.isEmpty(responseDTO.getResponse())) {
      responseDTOList = requestList.stream().map(
          request ->
              CompassAcknowledgementPOJO.builder()
                  .entityCode(request.getEntityCode())
                  .entityRowCode(request.getEntityRowCode())
                  .appErrorCode(
                     Objects.isNull(responseDTO) ? null : responseDTO.getAppErrorCode())
                  .consumed(Boolean.FALSE)
                  .errorMessage(Objects.isNull(responseDTO) ? null : responseDTO.getErrorMessage())
                  .build()).collect(Collectors.toList());
    } else {
      responseDTOList = responseDTO.getResponse();
    }
    return responseDTOList;
  }

  /**
   * Converts each row with CompassIntegrationRequestDTO.from and posts the whole chunk as one
   * body.
   */
  private CompassIntegrationResponseDTO sendDataToCompass(
      final List<CompassRequest> requestList) {

    final String submitUrl = COMPASS_URL + COMPASS_DETAILS_PUSH;

    final ParameterizedTypeReference<CompassIntegrationResponseDTO> typeRef =
        new ParameterizedTypeReference<CompassIntegrationResponseDTO>() {
        };

    final List<CompassIntegrationRequestDTO> requestDTOList =
        requestList.stream().map(CompassIntegrationRequestDTO::from).collect(
            Collectors.toList());
    // A PrimeResponseException keeps its app error code and message in the returned DTO. Any other
    // exception yields only the localized message with a null code, so getStatusFromResponsePOJO
    // later marks those rows FAILED.
    try {
      return restClient.postWithLogsDisabled(submitUrl, null, requestDTOList, typeRef, true,
          true);
    } catch (PrimeResponseException e) {
      log.error("primeRestClient primeResponseException ", e);
      return new CompassIntegrationResponseDTO(null, e.getAppErrorCode(),
          e.getErrorMessage());
    } catch (Exception e) {
      log.error("primeRestClient exception", e);
      return new CompassIntegrationResponseDTO(null, null, e.getLocalizedMessage());
    }
  }

  /**
   * Matches each row to its acknowledgement by getCodeRowCodeHash. Two acknowledgements with the
   * same hash make toMap throw IllegalStateException. Every row needs a matching acknowledgement,
   * because the lookup result is used without a check.
   */
  private void updateRequestListFromResponse(final List<CompassRequest> requestList,
      final List<CompassAcknowledgementPOJO> responsePOJOList) {
    final Map<String, CompassAcknowledgementPOJO> rowCodeToPOJOMap =
        responsePOJOList.stream()
            .collect(Collectors.toMap(CompassAcknowledgementPOJO::getCodeRowCodeHash,
                Function.identity()));
    requestList.forEach(req -> {
      final CompassAcknowledgementPOJO responsePOJO = rowCodeToPOJOMap.get(req.getCodeRowCodeHash());
      req.setConsumedAtReceiver(responsePOJO.getConsumed());
      req.setStatus(getStatusFromResponsePOJO(responsePOJO));
      // Each push attempt uses up one retry, whether it succeeds or not. A row at 1 drops to 0 and
      // is then left out by the retriesLeft-greater-than-0 filter in getCompassRequestListToPush.
      req.setRetriesLeft(req.getRetriesLeft() - 1);
      req.setAppErrorCode(responsePOJO.getAppErrorCode());
      req.setErrorMessage(responsePOJO.getErrorMessage());
    });
  }

  /**
   * Consumed TRUE gives SUCCESS. Otherwise an app error code equal to the
   * MICROSERVICE_EXCHANGE_ERROR or BAD_REQUEST code gives INVALID, and anything else, including a
   * null code, gives FAILED. For example, a chunk whose POST threw a non-REST exception carries a
   * null code, so its rows become FAILED.
   */
  private CompassAcknowledgementStatus getStatusFromResponsePOJO(final CompassAcknowledgementPOJO responsePOJO) {
    if (null != responsePOJO.getConsumed() && Boolean.TRUE.equals(responsePOJO.getConsumed())) {
      return CompassAcknowledgementStatus.SUCCESS;
    } else if (null != responsePOJO.getAppErrorCode() && (PrimeResponseStatus.MICROSERVICE_EXCHANGE_ERROR.getErrorCode() ==
        responsePOJO.getAppErrorCode().intValue() || PrimeResponseStatus.BAD_REQUEST.getErrorCode() ==
        responsePOJO.getAppErrorCode().intValue())){
      return CompassAcknowledgementStatus.INVALID;
    } else {
      return CompassAcknowledgementStatus.FAILED;
    }
  }

  /**
   * Only sets isActive to false on the matching active rows and returns them. Nothing is saved
   * here, so callers must save the returned list themselves.
   */
  private List<CompassRequest> markExistingRequestsForInactivation(
      final List<CompassRequest> requestList,
      final CompassEntityType entityType) {
    final List<String> entityRowCodeList = requestList.stream()
        .map(CompassRequest::getEntityRowCode).collect(Collectors.toList());
    final List<CompassRequest> oldList = compassRequestRepository
        .findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(entityType.getEntityCode(),
            entityRowCodeList);
    return oldList.stream()
        .map(req -> {
          req.setIsActive(Boolean.FALSE);
          return req;
        }).collect(Collectors.toList());
  }

  /**
   * The derived query reads at most 5000 active rows of the entity with a status in
   * STATUS_LIST_TO_CONSIDER, retries left above 0 and a row code after the bound. The rows come
   * ordered by row code, which the paging in pushExistingCompassData relies on.
   */
  private List<CompassRequest> getCompassRequestListToPush(final String entityCode,
                                            final String entityRowCodeGreaterThan) {
    return compassRequestRepository
        .findTop5000ByEntityCodeAndStatusInAndRetriesLeftGreaterThanAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
            entityCode, CompassIntegrationConstants.STATUS_LIST_TO_CONSIDER,
            0, entityRowCodeGreaterThan);
  }

  private List<CompassRequest> getCompassRequestListToPush(final String entityCode,
                                                           final List<String> entityRowCodeList) {
    return compassRequestRepository.findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue(
        entityCode, entityRowCodeList);
  }

  /**
   * Pages the same way as getCompassRequestListToPush but filters by appErrorCode in
   * ERROR_CODES_FOR_STATUS_UPDATE, with no status or retry condition.
   */
  private List<CompassRequest> getServerFailedReqList(final String entityCode, final String entityRowCodeGreaterThan) {
    return compassRequestRepository
        .findTop5000ByEntityCodeAndAppErrorCodeInAndEntityRowCodeGreaterThanAndIsActiveIsTrueOrderByEntityRowCode(
            entityCode, CompassIntegrationConstants.ERROR_CODES_FOR_STATUS_UPDATE, entityRowCodeGreaterThan);
  }

  /**
   * Null or empty input returns an empty list without a repository call. Otherwise the saveAll
   * result is returned, and generateCompassData reports its size.
   */
  private List<CompassRequest> saveCompassRequests(final List<CompassRequest> compassRequestList) {
    if (CollectionUtils.isEmpty(compassRequestList)) {
      log.warn("Empty or null list for saving");
      return Collections.emptyList();
    }
    return compassRequestRepository.saveAll(compassRequestList);
  }
}
