/*
 * Recomputes fuel surcharges for trip books in batches and writes old and new rates and charges as
 * CSV rows to a temporary file. Both recalculateFsc entry points pick trip ids, one by client,
 * status and time range, the other from given ids keeping unsplit trips plus editable parents of
 * child splits, and pass them to doRecalculate. doRecalculate cuts ids into batches, submits each
 * as an AsyncFscRecalculator, and after every MAX_THREAD_SIZE submissions waits for them and
 * writes their rows before submitting more. Each recalculator groups its trips by diesel source,
 * fetches exact prices from the meta store once per source, and calls FscRecalculationService per
 * trip. Failures are logged and swallowed at trip, batch and run level.
 */
package com.dortavik.prime.billing.service.diesel.impl;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.finance.concurrent.ContextAwareExecutorFactory;
import com.dortavik.finance.config.ThreadPoolConfig;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.meta.dtos.DieselMasterResponseDTO;
import com.dortavik.prime.billing.client.MetaStoreClient;
import com.dortavik.prime.billing.dto.FscRecalculationLog;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.FuelSurchargeApplicability;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.diesel.FscRecalculationHelperService;
import com.dortavik.prime.billing.service.diesel.FscRecalculationService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import com.dortavik.prime.billing.utils.CommonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class FscRecalculationHelperServiceImpl implements FscRecalculationHelperService {

  private static final Logger log = LoggerFactory.getLogger(FscRecalculationHelperServiceImpl.class);

  /**
   * Trips per batch, so 120 ids give batches of 50, 50 and 20.
   */
  private static final int RECALCULATION_BATCH_SIZE = 50;
  /**
   * Used both to size the pool in the range-based entry point and as the number of batches
   * submitted before doRecalculate waits for results.
   */
  private static final int MAX_THREAD_SIZE = 3;

  @Autowired private TripBookService tripBookService;

  @Autowired private FscRecalculationService fscRecalculationService;

  @Autowired private TripBookSplitService tripBookSplitService;

  @Autowired private ContextAwareExecutorFactory executor;

  @Autowired private MetaStoreClient metaStoreClient;

  @Override
  public void recalculateFsc(Set<String> clientCodes, Set<String> statuses, Long from, Long to) {
    List<Long> tripBookIds = tripBookService.getTripBookIds(clientCodes, statuses, from, to);
    log.info("Retrieved Trips for Fsc Recalculation : {}", tripBookIds);
    // An empty or null id list passes through unchanged; otherwise uneditable split trips are
    // dropped by TripBookService.
    tripBookIds = filterTripIds(tripBookIds);
    ThreadPoolConfig threadPoolConfig = new ThreadPoolConfig(MAX_THREAD_SIZE, MAX_THREAD_SIZE, 300L, 200);
    doRecalculate(tripBookIds, threadPoolConfig);
  }

  @Override
  public void recalculateFsc(List<Long> tripBookIds) {
    List<TripBook> tripBooks = tripBookService.getTripBookEntriesById(tripBookIds);
    // Only NONE and CHILD trips are used; child ids are swapped for their editable parents' ids,
    // so parent or other split types in the input are not recalculated directly.
    List<Long> nonSplitTripIds =
        tripBooks.stream()
            .filter(tb -> TripSplitType.NONE.equals(tb.getTripSplitType()))
            .map(TripBook::getId)
            .collect(Collectors.toList());

    List<Long> childSplitTripIds =
        tripBooks.stream()
            .filter(tb -> TripSplitType.CHILD.equals(tb.getTripSplitType()))
            .map(TripBook::getId)
            .collect(Collectors.toList());

    List<Long> editableTripBookIds = new ArrayList<>(nonSplitTripIds);
    editableTripBookIds.addAll(tripBookService.getEditableParentTripIds(childSplitTripIds));
    log.info("Found editable trips for fsc Recalculation {}", editableTripBookIds);

    // Uses a default pool config, but doRecalculate still waits after every MAX_THREAD_SIZE
    // submissions.
    doRecalculate(editableTripBookIds, new ThreadPoolConfig());
  }

  private void doRecalculate(List<Long> tripBookIds, ThreadPoolConfig threadPoolConfig) {
    if (CollectionUtils.isEmpty(tripBookIds)) {
      log.info("No Editable Trips found.");
      return;
    }

    List<List<Long>> partitions = new ArrayList<>();
    // subList gives views of the source list, which is not changed afterwards, so the batches stay
    // valid.
    for (int i = 0; i < tripBookIds.size(); i += RECALCULATION_BATCH_SIZE) {
      partitions.add(tripBookIds.subList(i, Math.min(i + RECALCULATION_BATCH_SIZE, tripBookIds.size())));
    }

    // A random UUID gives each run its own file, so concurrent runs never write to the same CSV.
    String file = String.format("/tmp/fscRecalculation_%s.csv", UUID.randomUUID());
    File logFile = new File(file);
    try (BufferedWriter logFileWriter =
        new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8))) {

      // Nine header columns; each data row from writeLogs also ends with a trailing comma before
      // the newline.
      logFileWriter.append(
          "Trip Book Id, Journey Id, Route Code, Old Billing Diesel Rate, "
          + "New Billing Diesel Rate, Old Fsc Charge, New Fsc Charge, Old Total Charge, "
          + "New Total Charge\n");

      List<Future<Map<Long, FscRecalculationLog>>> futures = new ArrayList<>();
      int count = 1;
      int activeThreads = 0;
      for (List<Long> p : partitions) {
        log.info("Submitting partition {} for fsc recalculation", count++);
        AsyncFscRecalculator recalculator = new AsyncFscRecalculator(p);
        futures.add(
            executor
                .getExecutor("AsyncFscRecalculator", threadPoolConfig)
                .submit(recalculator));
        // Waiting here caps in-flight batches; futures are cleared so each is read once, and the
        // final fetchResult picks up the remainder, e.g. seven batches wait after the third and
        // sixth, then for the seventh.
        if(++activeThreads == MAX_THREAD_SIZE) {
          log.info("Max Active Thread {} Limit Reached. Fetching Result till batch {}", MAX_THREAD_SIZE, count);
          activeThreads = 0;
          fetchResult(futures, logFileWriter);
          futures.clear();
          log.info("Processed {} batches. Starting with batch {}", count, count+1);
        }
      }

      fetchResult(futures, logFileWriter);
    } catch (Exception e) {
      log.error("Error occurred while recalculating block. Error - {}", e);
    }
  }

  private void fetchResult(
      List<Future<Map<Long, FscRecalculationLog>>> futures, BufferedWriter logFileWriter) {
    // Futures are read in submission order and rows are written on the calling thread only, so the
    // writer is never shared between threads; a failed batch is logged and skipped.
    futures.forEach(
        f -> {
          try {
            writeLogs(f.get(), logFileWriter);
          } catch (Exception e) {
            log.warn("Error in fetching result from future. Error - {}", e);
          }
        });
  }

  private static final String logFileWriterSynchronizingString = "fscRecalculationLogWriterSync";

  private void writeLogs(
      Map<Long, FscRecalculationLog> fscRecalculationLogMap, BufferedWriter logFileWriter) {
    // One CSV row per trip; rows within a batch follow HashMap order, and a failed row is logged
    // while the rest are still written.
    fscRecalculationLogMap.forEach(
        (id, fscLog) -> {
          try {
            logFileWriter
                .append(fscLog.getTripBookId())
                .append(",")
                .append(fscLog.getJourneyId())
                .append(",")
                .append(fscLog.getRouteCode())
                .append(",")
                .append(fscLog.getOldBillingDieselRate())
                .append(",")
                .append(fscLog.getNewBillingDieselRate())
                .append(",")
                .append(fscLog.getOldFscCharge())
                .append(",")
                .append(fscLog.getNewFscCharge())
                .append(",")
                .append(fscLog.getOldTotalCharge())
                .append(",")
                .append(fscLog.getNewTotalCharge())
                .append(",")
                .append("\n");
          } catch (IOException e) {
            log.warn(
                "Failed to write log for trip {}. Failure Reason: {}", id, e.getMessage());
          }
        });
  }

  /**
   * Inner class so it can use the outer services; one instance per batch, and call never throws,
   * returning whatever trips finished.
   */
  public class AsyncFscRecalculator implements Callable<Map<Long, FscRecalculationLog>> {

    private List<Long> tripBookIds;

    public AsyncFscRecalculator(List<Long> tripBookIds) {
      this.tripBookIds = tripBookIds;
    }

    @Override
    public Map<Long, FscRecalculationLog> call() {
      log.info("Recalculating fsc for batch {}", tripBookIds);
      Map<Long, FscRecalculationLog> recalculationLogMap = new HashMap<>();
      try {
        // Trip books are reloaded inside the worker, so each batch reads current entries.
        List<TripBook> tripBooks = tripBookService.getTripBookEntriesById(tripBookIds);
        if (CollectionUtils.isEmpty(tripBooks)) {
          log.info("No Trips found for ids {} for recalculation", tripBookIds);
          return recalculationLogMap;
        }

        // Trips whose diesel rate source names no DieselSource constant are never recalculated.
        for (DieselSource source : DieselSource.values()) {
          List<TripBook> tripBookBySource =
              tripBooks.stream()
                  .filter(tb -> source.name().equals(tb.getFuelSurchargeDetail().getDieselRateSource()))
                  .collect(Collectors.toList());
          log.info("For Source {}, trips for fsc recalculation {}", source,
              tripBookBySource.stream().map(tb -> tb.getId()).collect(Collectors.toList()));

          if (CollectionUtils.isEmpty(tripBookBySource)) {
            continue;
          }
          // One meta store request per source per batch, keyed by city and valid-since millis.
          Map<String, DieselMasterDTO> dieselMasterMap = getDieselRates(tripBookBySource, source);

          for (TripBook tripBook : tripBookBySource) {
            try {
              // SPOT and non-applicable trips are skipped and left out of the CSV, though their
              // dates were already included in the price fetch.
              if(FreightType.SPOT.equals(tripBook.getFreightType()) || FuelSurchargeApplicability.NOT_APPLICABLE
                  .equals(tripBook.getFuelSurchargeDetail().getFuelSurchargeApplicability())) {
                log.info("Trip {} is not applicable for fsc recalculation", tripBook.getId());
                continue;
              }
              // A failing trip is logged and left out of the map while the rest of the batch goes
              // on.
              FscRecalculationLog recalculationLog =
                  fscRecalculationService.recalculate(tripBook, dieselMasterMap);
              recalculationLogMap.put(tripBook.getId(), recalculationLog);
              log.info("Recalculated Fsc Price for Trip {}", tripBook.getId());
            } catch (Exception e) {
              log.error(
                  "Exception occurred while recalculating fsc for trip {}. Error - {}",
                  tripBook.getId(),
                  e);
            }
          }
        }
      } catch (Exception e) {
        // An exception outside the per-trip loop, such as from the price fetch, ends the batch;
        // trips already done are still returned.
        log.error("Error occurred while recalculating fsc. Error - {}", e);
      }
      return recalculationLogMap;
    }
  }

  private List<Long> filterTripIds(List<Long> tripBookIds) {
    if (CollectionUtils.isEmpty(tripBookIds)) {
      return tripBookIds;
    }
    tripBookIds = tripBookService.removeUneditableSplitTrips(tripBookIds);
    return tripBookIds;
  }

  private Map<String, DieselMasterDTO> getDieselRates(
      List<TripBook> tripBooks, DieselSource source) {

    Set<String> cities = new HashSet<>(0);
    Set<Long> globalDates = new HashSet<>(0);
    tripBooks.forEach(
        tb -> {
          // Only trips with at least one date contribute cities and dates; cities and dates are
          // pooled, so the request may cover combinations no single trip needs.
          List<DateTime> dates = fscRecalculationService.updateBillingDieselRateDates(tb);
          if (!CollectionUtils.isEmpty(dates)) {
            cities.addAll(CommonUtils.getDieselCities(tb.getFuelSurchargeDetail()));
            globalDates.addAll(dates.stream().map(d -> d.getMillis()).collect(Collectors.toSet()));
          }
        });

    DieselMasterResponseDTO dieselMasterResponseDTO =
        metaStoreClient.getExactPrices(cities, globalDates, source).getResponse();
    // A null or empty response yields an empty map, and each trip is then recalculated with no
    // prices available.
    if (dieselMasterResponseDTO == null
        || CollectionUtils.isEmpty(dieselMasterResponseDTO.getDieselMasterDTOS())) {
      log.warn("No Response from Meta Store");
      return new HashMap<>();
    }

    // Collectors.toMap throws if two DTOs share a city and valid-since key, which ends the batch
    // through the catch in call.
    return dieselMasterResponseDTO
        .getDieselMasterDTOS()
        .stream()
        .collect(
            Collectors.toMap(
                dto -> CommonUtils.buildKeyForDieselMaster(dto.getCity(), dto.getValidSinceMillis()),
                Function.identity()));
  }
}
