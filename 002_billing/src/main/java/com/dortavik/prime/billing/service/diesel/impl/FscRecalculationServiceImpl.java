/*
 * Recomputes the fuel surcharge on trip book entries when diesel master prices change, and keeps
 * each trip's total charges in step with the new surcharge. The batch path, recalculate(TripBook,
 * Map), averages prices from a prefetched map keyed by city and date, saves the trip and returns a
 * before-and-after log. The event path starts in handleDieselMasterInsertUpdate, which turns new
 * diesel master entries into per-trip payloads and publishes them;
 * recalculate(FscRecalculationPayload) then fetches exact prices from the meta store for one trip.
 * Both paths read the comma-separated millis string that updateBillingDieselRateDates writes into
 * dieselBillingRateDate. A daily job marks trips whose rate for today is missing as DATA_MISSING.
 */
package com.dortavik.prime.billing.service.diesel.impl;

import com.google.common.collect.Sets;
import com.dortavik.cms.constants.DieselRateSource;
import com.dortavik.distributed.annotation.Lock;
import com.dortavik.distributed.annotation.Locks;
import com.dortavik.distributed.enums.LockNamespace;
import com.dortavik.finance.context.UserContext;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.meta.dtos.DieselMasterParamsDTO;
import com.dortavik.meta.dtos.DieselMasterResponseDTO;
import com.dortavik.meta.event.dto.DieselMasterPayloads;
import com.dortavik.prime.billing.client.MetaStoreClient;
import com.dortavik.prime.billing.dto.DieselRateDTO;
import com.dortavik.prime.billing.dto.FscRecalculationLog;
import com.dortavik.prime.billing.dto.FscRecalculationPayload;
import com.dortavik.prime.billing.entity.mongo.FscDieselMetadata;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.DieselBaseRateDerivation;
import com.dortavik.prime.billing.enums.DieselBillingPeriodType;
import com.dortavik.prime.billing.enums.DieselBillingRateDerivation;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSplitType;
import com.dortavik.prime.billing.event.producer.InternalEventPublisher;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.diesel.FscDieselMetadataService;
import com.dortavik.prime.billing.service.diesel.FscRecalculationService;
import com.dortavik.prime.billing.service.split.TripBookSplitService;
import com.dortavik.prime.billing.utils.CommonUtils;
import com.dortavik.prime.billing.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class FscRecalculationServiceImpl implements FscRecalculationService {

  private static final Logger log = LoggerFactory.getLogger(FscRecalculationServiceImpl.class);

  /**
   * Used only by the event path to fetch exact base and billing prices; the batch path gets its
   * prices from the map passed in.
   */
  @Autowired
  private MetaStoreClient metaStoreClient;

  @Autowired
  private TripBookService tripBookService;

  @Autowired
  private TripBookSplitService tripBookSplitService;

  @Autowired
  private FscDieselMetadataService fscDieselMetadataService;

  @Autowired
  private InternalEventPublisher internalEventPublisher;


  /**
   * The lock key is the id of the trip passed in, and the trip is then reloaded by that id so the
   * calculation works on the stored row. Old values are logged before updatePrices and new values
   * after save, so the log shows the change. When updatePrices skips the trip or catches an error,
   * status is still updated and the trip is still saved, and children are still updated.
   */
  @Override
  @Transactional
  @Locks(@Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[0].id}"))
  public FscRecalculationLog recalculate(TripBook tripBook,
      Map<String, DieselMasterDTO> dieselMasterMap) {
    log.info("Recalculating Fsc Price for Trip {}", tripBook.getId());
    tripBook = tripBookService.getTripBookEntryById(tripBook.getId());
    FscRecalculationLog recalculationLog = new FscRecalculationLog();
    updateRecalculationLog(recalculationLog, tripBook, false);
    updatePrices(tripBook, dieselMasterMap);
    tripBook.updateTripBookStatus();
    tripBook = tripBookService.save(tripBook);
    updateChildrenTrips(tripBook);
    updateRecalculationLog(recalculationLog, tripBook, true);
    return recalculationLog;
  }

  /**
   * The false branch sets identity fields and the old values, and the true branch sets only the
   * new values, so it must be called with false first or the log has no trip id.
   */
  private void updateRecalculationLog(FscRecalculationLog fscRecalculationLog,
      TripBook tripBook, boolean isUpdated) {
    if (isUpdated) {
      fscRecalculationLog.setNewBillingDieselRate(CommonUtils
          .getNonNull(tripBook.getFuelSurchargeDetail().getBillingDieselRate()));
      fscRecalculationLog.setNewFscCharge(
          CommonUtils.getNonNull(tripBook.getFuelSurchargeDetail().getTotal()));
      fscRecalculationLog.setNewTotalCharge(CommonUtils.getNonNull(tripBook.getTotalCharges()));
    } else {
      fscRecalculationLog.setTripBookId(tripBook.getId().toString());
      fscRecalculationLog.setJourneyId(tripBook.getJourneyId());
      fscRecalculationLog.setRouteCode(tripBook.getContractRouteCode());
      fscRecalculationLog.setOldBillingDieselRate(CommonUtils
          .getNonNull(tripBook.getFuelSurchargeDetail().getBillingDieselRate()));
      fscRecalculationLog
          .setOldFscCharge(CommonUtils.getNonNull(tripBook.getFuelSurchargeDetail().getTotal()));
      fscRecalculationLog.setOldTotalCharge(CommonUtils.getNonNull(tripBook.getTotalCharges()));
    }
  }

  /**
   * Only a PARENT trip pushes its recalculated values to its child trips. The three null arguments
   * are passed through to updateChildren unchanged.
   */
  private void updateChildrenTrips(TripBook tripBook) {
    if (TripSplitType.PARENT.equals(tripBook.getTripSplitType())) {
      tripBookSplitService.updateChildren(tripBook, null, null, null);
    }
  }


  /**
   * Builds a grid of every diesel city against every billing date. Each hit in the map adds its
   * price and each miss becomes a missing-price entry. For example, 2 cities and 3 dates give 6
   * lookups; if 5 hit with prices summing to 475.00, the billing rate is 475.00 / 5 = 95.00 at
   * scale 2, rounded HALF_UP, and one entry is recorded as missing. With no hits the surcharge is
   * left untouched. Any exception, such as a bad number in the date string, is logged and
   * swallowed.
   */
  private void updatePrices(TripBook tripBook, Map<String, DieselMasterDTO> dieselMasterMap) {
    try {
      FuelSurchargeDetail fsc = tripBook.getFuelSurchargeDetail();
      // Captured before processFuelSurcharge overwrites the total; the trip total is adjusted by
      // the difference between the old and new values.
      BigDecimal fscChargeOriginal = fsc.getTotal();
      // Trips that never had billing dates computed are skipped with nothing changed.
      if (StringUtils.isEmpty(fsc.getDieselBillingRateDate())) {
        return;
      }
      List<Long> dates = Arrays.stream(fsc.getDieselBillingRateDate().split(",")).map(Long::valueOf)
          .collect(Collectors.toList());
      List<String> cities = CommonUtils.getDieselCities(fsc);
      List<DieselRateDTO> dieselRateDTOs = new ArrayList<>(0);
      BigDecimal dieselRateSum = BigDecimal.ZERO;
      int dieselRateCount = 0;
      for (String city : cities) {
        for (Long date : dates) {
          if (dieselMasterMap.containsKey(CommonUtils.buildKeyForDieselMaster(city, date))) {
            dieselRateSum = dieselRateSum.add(new BigDecimal(dieselMasterMap
                .get(CommonUtils.buildKeyForDieselMaster(city, date)).getPrice()));
            ++dieselRateCount;
          } else {
            dieselRateDTOs.add(buildDieselRateDTO(city, fsc.getDieselRateSource(), date));
          }
        }
      }
      if (dieselRateCount == 0) {
        log.info("No Rate found for trip {}", tripBook.getId());
        return;
      }
      fsc.setBillingDieselRate(dieselRateSum.divide(new BigDecimal(dieselRateCount), 2,
          RoundingMode.HALF_UP));
      fsc.setDieselRateDifference(fsc.getBillingDieselRate().subtract(fsc.getBaseDieselRate()));
      fsc.setMissingFuelPrices(dieselRateDTOs);
      fsc.processFuelSurcharge();
      // Replaces only the surcharge part of the total. For example, a total of 1000 with an old
      // surcharge of 50 and a new one of 65 becomes 1000 - 50 + 65 = 1015.
      tripBook.setTotalCharges(
          tripBook.getTotalCharges().subtract(fscChargeOriginal).add(fsc.getTotal()));
    } catch (Exception e) {
      log.error("Exception occurred while recalculating fsc price for trip {}. Error - {}",
          tripBook.getId(), e);
    }

  }

  /**
   * The date is cut to the start of its IST day. The source string must name a DieselRateSource
   * constant, or valueOf throws, which updatePrices catches.
   */
  private DieselRateDTO buildDieselRateDTO(String city, String source, Long date) {
    return DieselRateDTO.builder().city(city).source(DieselRateSource.valueOf(source)).date(
        new DateTime(date).withZone(Constants.IST_ZONE).withTimeAtStartOfDay().getMillis()).build();
  }

  /**
   * Returns null, not an empty list, when no derivation is set, and saves nothing in that case.
   * Otherwise the dates are stored as comma-separated millis and the trip is saved.
   */
  @Override
  public List<DateTime> updateBillingDieselRateDates(TripBook tripBook) {
    FuelSurchargeDetail fuelSurcharge = tripBook.getFuelSurchargeDetail();
    if (fuelSurcharge.getDieselBillingRateDerivation() == null) {
      log.info("Diesel Derivation is null for trip {}", tripBook.getId());
      return null;
    }
    List<DateTime> dates = getBillingDieselDates(tripBook.getDepartureTimestamp(),
        fuelSurcharge.getDieselBillingPeriodType(), fuelSurcharge.getDieselBillingRateDerivation(),
        fuelSurcharge.getSpecificPeriodDays());
    fuelSurcharge.setDieselBillingRateDate(buildDatesString(dates));
    tripBookService.save(tripBook);
    return dates;
  }

  /**
   * Turns day numbers into one timestamp per distinct day in the trip's month, each set to the
   * time of day TWELVE_PM_MILLIS_OF_DAY. Days past the month's end are clamped to its last day,
   * and the Set merges days that clamp to the same date. For example, 29, 30 and 31 in a 28-day
   * February all become the 28th and are kept once. The order of the result follows the HashSet,
   * not the day numbers.
   */
  private List<DateTime> getSpecificDates(DieselBillingPeriodType periodType,
      DateTime tripStartDate, List<String> specificDaysString) {
    List<Integer> specificDays = new ArrayList<>();
    // Integer.parseInt throws on spaces or non-numeric text, so "1, 5" fails; values must be
    // comma-separated with no padding.
    specificDays = specificDaysString.stream().map(Integer::parseInt).collect(Collectors.toList());

    // Trips in the second fortnight use the matching days of the month's latter half
    if (DieselBillingPeriodType.FORTNIGHTLY.equals(periodType) && tripStartDate.getDayOfMonth() >
        Constants.DAYS_IN_FORTNIGHT) {
      specificDays = specificDays.stream()
          .map(day -> day + Constants.DAYS_IN_FORTNIGHT).collect(Collectors.toList());
    }

    // Taken from the trip's own month, so clamping depends on that month's length.
    int maxDayOfMonth = tripStartDate.dayOfMonth().getMaximumValue();
    Set<Long> dieselBillingDates = specificDays.stream().map(day -> {
      int effectiveDay = day <= maxDayOfMonth ? day : maxDayOfMonth;
      return tripStartDate.withDayOfMonth(effectiveDay).withZone(Constants.IST_ZONE).
          withMillisOfDay(Constants.TWELVE_PM_MILLIS_OF_DAY).getMillis();
    }).collect(Collectors.toSet());

    return dieselBillingDates.stream().map(date -> new DateTime(date).withZone(Constants.IST_ZONE))
        .collect(Collectors.toList());

  }

  /**
   * Asks for every day of the period: days 1 to DAYS_IN_FORTNIGHT for fortnightly billing,
   * otherwise days 1 to MAX_DAYS_IN_MONTH. getSpecificDates then shifts second-half fortnights and
   * clamps, so shorter months yield fewer dates.
   */
  private List<DateTime> getDaysOfMonth(DieselBillingPeriodType periodType,
      DateTime tripStartDate) {
    List<String> specificDays = IntStream.rangeClosed(1, (DieselBillingPeriodType.FORTNIGHTLY
        .equals(periodType) ? Constants.DAYS_IN_FORTNIGHT : Constants.MAX_DAYS_IN_MONTH)).mapToObj(
        String::valueOf)
        .collect(Collectors.toList());
    return getSpecificDates(periodType, tripStartDate, specificDays);
  }

  /**
   * This format is what updatePrices and recalculateBillingDieselPrice split on commas and parse
   * back as Long.
   */
  private String buildDatesString(List<DateTime> dates) {
    return dates.stream().map(date -> String.valueOf(date.getMillis())).collect(Collectors.joining
        (","));
  }

  /**
   * The timestamp is moved to IST first so the day of month and the month used below are IST
   * values. A null derivation throws in the switch, which updateBillingDieselRateDates guards
   * against. SPECIFIC_DAYS expects specificPeriodDays to be a non-null comma-separated list.
   */
  @Override
  public List<DateTime> getBillingDieselDates(DateTime tripStartTimestamp,
      DieselBillingPeriodType periodType, DieselBillingRateDerivation derivation,
      String specificPeriodDays) {
    tripStartTimestamp = tripStartTimestamp.withZone(Constants.IST_ZONE);
    switch (derivation) {
      case AVERAGE_OF_DAYS:
        return getDaysOfMonth(periodType, tripStartTimestamp);
      case TRIP_START_DATE:
        return Collections
            .singletonList(tripStartTimestamp.withMillisOfDay(Constants.TWELVE_PM_MILLIS_OF_DAY));
      case SPECIFIC_DAYS:
        return getSpecificDates(periodType, tripStartTimestamp,
            Arrays.asList(specificPeriodDays.split(",")));
      default:
        return new ArrayList<>(0);
    }
  }

  /**
   * Runs three collectors over the same affected-metadata map and merges their results in a Set,
   * so a trip found by more than one collector is published once if the payloads are equal. Events
   * are pushed before returning. A failed publish throws and stops the remaining ones, while
   * events already published stay sent.
   */
  @Override
  public Set<FscRecalculationPayload> handleDieselMasterInsertUpdate(
      DieselMasterPayloads masterPayload) {
    MultiValueMap<FscDieselMetadata, DieselMasterPayloads.DieselMasterPayload> affectedMetadataMap =
        fscDieselMetadataService.getEligibleFscDieselMetadata(masterPayload.getSource(),
            masterPayload.getDieselMasterPayloads());
    Set<FscRecalculationPayload> recalculationPayloads = new HashSet<>();
    recalculationPayloads.addAll(getPayloadsForSameBaseRateDate(affectedMetadataMap));
    recalculationPayloads.addAll(getPayloadsForMonthlyOrTripStartBillingDate(affectedMetadataMap));
    recalculationPayloads.addAll(getPayloadsForFortnightlyBillingDate(affectedMetadataMap));
    pushEvents(recalculationPayloads);
    return recalculationPayloads;
  }

  /**
   * Metadata is selected when any new entry's valid-since date, cut to the start of the IST day,
   * equals its base diesel rate date. Metadata without a route code contributes its contract code;
   * otherwise it contributes its route code. The queries pass no date bounds, because a base-rate
   * change concerns trips in any period.
   */
  private List<FscRecalculationPayload> getPayloadsForSameBaseRateDate(
      MultiValueMap<FscDieselMetadata, DieselMasterPayloads.DieselMasterPayload> affectedMetadataMap) {
    Set<String> contractCodes = new HashSet<>();
    Set<String> routeCodes = new HashSet<>();
    affectedMetadataMap.forEach((metadata, payloads) -> {
      if (metadata.getBaseDieselRateDate() != null && payloads.stream().anyMatch(payload ->
          new DateTime(payload.getValidSinceMillis()).withZone(Constants.IST_ZONE)
              .withTimeAtStartOfDay().getMillis() == metadata.getBaseDieselRateDate())) {
        if (StringUtils.isEmpty(metadata.getRouteCode())) {
          contractCodes.add(metadata.getContractCode());
        } else {
          routeCodes.add(metadata.getRouteCode());
        }
      }
    });
    List<FscRecalculationPayload> fscRecalculationPayloads = new ArrayList<>(0);
    fscRecalculationPayloads.addAll(
        tripBookService.getFscRecalculationPayloads(contractCodes, null, null, null));
    fscRecalculationPayloads.addAll(
        tripBookService.getFscRecalculationPayloads(null, routeCodes, null, null));
    return fscRecalculationPayloads;
  }

  /**
   * Covers every metadata that is not FORTNIGHTLY, including a null period type. Codes are grouped
   * by the month start of each new entry. For example, an entry valid from 20 March maps to 1
   * March 00:00 IST, and the query range runs to one millisecond before 1 April.
   */
  private List<FscRecalculationPayload> getPayloadsForMonthlyOrTripStartBillingDate(
      MultiValueMap<FscDieselMetadata, DieselMasterPayloads.DieselMasterPayload> affectedMetadataMap) {
    MultiValueMap<DateTime, String> contractsByMonth = new LinkedMultiValueMap<>();
    MultiValueMap<DateTime, String> routesByMonth = new LinkedMultiValueMap<>();
    affectedMetadataMap.forEach((metadata, payloads) -> {
      if (!DieselBillingPeriodType.FORTNIGHTLY.equals(metadata.getPeriodType())) {
        List<DateTime> dates = payloads.stream().map(
            payload -> getPeriodStartTime(payload.getValidSinceMillis(), false)).collect(
            Collectors.toList());
        if (StringUtils.isEmpty(metadata.getRouteCode())) {
          dates.forEach(date -> contractsByMonth.add(date, metadata.getContractCode()));
        } else {
          dates.forEach(date -> routesByMonth.add(date, metadata.getRouteCode()));
        }
      }
    });
    List<FscRecalculationPayload> fscRecalculationPayloads = new ArrayList<>(0);
    contractsByMonth.forEach((date, contractCodes) -> fscRecalculationPayloads.addAll(
        tripBookService.getFscRecalculationPayloads(Sets.newHashSet(contractCodes), null, date,
            date.plusMonths(1).minusMillis(1))));
    routesByMonth.forEach((date, routeCodes) -> fscRecalculationPayloads.addAll(
        tripBookService.getFscRecalculationPayloads(null, Sets.newHashSet(routeCodes), date,
            date.plusMonths(1).minusMillis(1))));
    return fscRecalculationPayloads;
  }


  /**
   * Same grouping as the monthly path, but keyed by the start of the half-month each entry falls
   * in. Contract and route groups are queried separately, with an empty list for the other kind.
   */
  private List<FscRecalculationPayload> getPayloadsForFortnightlyBillingDate(
      MultiValueMap<FscDieselMetadata, DieselMasterPayloads.DieselMasterPayload> affectedMetadataMap) {
    MultiValueMap<DateTime, String> contractsByFortnight = new LinkedMultiValueMap<>();
    MultiValueMap<DateTime, String> routesByFortnight = new LinkedMultiValueMap<>();
    affectedMetadataMap.forEach((metadata, payloads) -> {
      if (DieselBillingPeriodType.FORTNIGHTLY.equals(metadata.getPeriodType())) {
        List<DateTime> dates = payloads.stream().map(
            payload -> getPeriodStartTime(payload.getValidSinceMillis(), true)).collect(
            Collectors.toList());
        if (StringUtils.isEmpty(metadata.getRouteCode())) {
          dates.forEach(date -> contractsByFortnight.add(date, metadata.getContractCode()));
        } else {
          dates.forEach(date -> routesByFortnight.add(date, metadata.getRouteCode()));
        }
      }
    });
    List<FscRecalculationPayload> fscRecalculationPayloads = new ArrayList<>(0);
    contractsByFortnight.forEach(
        (date, contractCodes) -> fscRecalculationPayloads.addAll(
            getPayloadsForFortnight(contractCodes, new ArrayList<>(), date)));
    routesByFortnight.forEach((date, routeCodes) -> fscRecalculationPayloads.addAll(
        getPayloadsForFortnight(new ArrayList<>(), routeCodes, date)));
    return fscRecalculationPayloads;
  }

  /**
   * Works out the end of the fortnight that starts at from. A start in the second half runs to one
   * millisecond before the next month's first day. A start on day 1 runs to one millisecond before
   * day 1 + DAYS_IN_FORTNIGHT.
   */
  private List<FscRecalculationPayload> getPayloadsForFortnight(List<String> contractCodes,
      List<String> routeCodes, DateTime from) {
    DateTime to = from.getDayOfMonth() > Constants.DAYS_IN_FORTNIGHT
        ? from.withDayOfMonth(Constants.ONE).plusMonths(Constants.ONE)
        .minusMillis(Constants.ONE)
        : from.withDayOfMonth(Constants.ONE + Constants.DAYS_IN_FORTNIGHT).minusMillis(
            Constants.ONE);
    return tripBookService.getFscRecalculationPayloads(Sets.newHashSet(contractCodes),
        Sets.newHashSet(routeCodes), from, to);
  }

  /**
   * Truncates to the start of the IST day, then moves to the period's first day: day 1 for monthly
   * billing, or day 1 + DAYS_IN_FORTNIGHT when fortnightly billing falls in the second half.
   */
  private DateTime getPeriodStartTime(Long validSinceMillis, boolean isFortnightly) {
    DateTime date = new DateTime(validSinceMillis).withZone(Constants.IST_ZONE)
        .withTimeAtStartOfDay();
    if (isFortnightly && date.getDayOfMonth() > Constants.DAYS_IN_FORTNIGHT) {
      return date.withDayOfMonth(Constants.ONE + Constants.DAYS_IN_FORTNIGHT);
    }
    return date.withDayOfMonth(Constants.ONE);
  }

  /**
   * Throwing from inside forEach stops iteration at the first failed publish and propagates
   * PrimeBillingException to handleDieselMasterInsertUpdate's caller.
   */
  private void pushEvents(Set<FscRecalculationPayload> fscRecalculationPayloads) {
    fscRecalculationPayloads.forEach(payload -> {
      try {
        internalEventPublisher.publish(payload);
      } catch (Exception e) {
        log.info("Error sending event to internal payload {}. Aborting Operation. Error - {}",
            payload, e);
        throw new PrimeBillingException("Could not fan out diesel master event");
      }
    });
  }


  /**
   * Locked on the payload's tripBookId, so it is serialised with other recalculations of the same
   * trip. Unlike the batch path, errors from the meta store or from parsing are not caught here.
   */
  @Override
  @Transactional
  @com.dortavik.distributed.annotation.Locks(
      @com.dortavik.distributed.annotation.Lock(ns = LockNamespace.TRIP_BOOK, key = "#{#args[0].tripBookId}")
  )
  public void recalculate(FscRecalculationPayload recalculationPayload) {
    // Clears the user context before any work is done.
    UserContext.clear();
    TripBook tripBook = tripBookService.getTripBookEntryById(recalculationPayload.getTripBookId());
    // A missing trip or one that is no longer editable is left unchanged.
    if (tripBook == null) {
      log.warn("No active trip found with id {}", recalculationPayload.getTripBookId());
      return;
    }
    if (!tripBookService.isEditable(tripBook)) {
      log.info("Trip {} is no longer editable. Aborting...", tripBook.getId());
      return;
    }
    // The base rate is recomputed before the original surcharge is captured; only
    // recalculateBillingDieselPrice calls processFuelSurcharge, so the captured value is still the
    // old total.
    recalculateBaseDieselPrice(tripBook.getFuelSurchargeDetail());
    FuelSurchargeDetail fsc = tripBook.getFuelSurchargeDetail();
    BigDecimal fscChargeOriginal = fsc.getTotal();
    recalculateBillingDieselPrice(fsc);
    tripBook.setTotalCharges(
        tripBook.getTotalCharges().subtract(fscChargeOriginal).add(fsc.getTotal()));
    tripBook.updateTripBookStatus();
    tripBook = tripBookService.save(tripBook);
    updateChildrenTrips(tripBook);
  }

  /**
   * Only a SYSTEM_CALCULATED base rate is refetched; any other derivation keeps the stored base
   * rate.
   */
  private void recalculateBaseDieselPrice(FuelSurchargeDetail fsc) {
    if (DieselBaseRateDerivation.SYSTEM_CALCULATED.equals(fsc.getDieselBaseRateDerivation())) {
      Set<String> cities = new HashSet<>(CommonUtils.getDieselCities(fsc));
      fsc.setBaseDieselRate(
          getRate(cities, fsc.getDieselBaseRateDate(), fsc.getDieselRateSource()));
    }
  }

  /**
   * Averages the exact prices returned for the cities on that date. When none are returned it
   * gives zero, which then becomes the base rate.
   */
  private BigDecimal getRate(Set<String> cities, DateTime date, String source) {
    DieselMasterResponseDTO responseDTO = metaStoreClient.getExactPrices(cities, date.getMillis(),
        DieselSource.valueOf(source)).getResponse();
    if (!CollectionUtils.isEmpty(responseDTO.getDieselMasterDTOS())) {
      return CommonUtils.getAveragePrice(responseDTO.getDieselMasterDTOS());
    }
    return BigDecimal.ZERO;
  }

  /**
   * Expects dieselBillingRateDate to hold at least one millis value, since an empty string fails
   * Long.parseLong. If no prices come back, the previous billing rate is kept. The missing-price
   * list is replaced, or cleared to null when nothing is missing, and the surcharge is always
   * reprocessed.
   */
  private void recalculateBillingDieselPrice(FuelSurchargeDetail fsc) {
    Set<String> cities = new HashSet<>(CommonUtils.getDieselCities(fsc));
    Set<Long> dates = Arrays.stream(fsc.getDieselBillingRateDate().split(","))
        .map(Long::parseLong).collect(Collectors.toSet());
    DieselSource source = DieselSource.valueOf(fsc.getDieselRateSource());
    DieselMasterResponseDTO responseDTO = metaStoreClient.getExactPrices(cities, dates, source)
        .getResponse();
    if (!CollectionUtils.isEmpty(responseDTO.getDieselMasterDTOS())) {
      fsc.setBillingDieselRate(CommonUtils.getAveragePrice(responseDTO.getDieselMasterDTOS()));
    }
    if (!CollectionUtils.isEmpty(responseDTO.getRateUnavailable())) {
      List<DieselRateDTO> missingRates = responseDTO.getRateUnavailable().stream()
          .map(this::buildDieselRateDTO).collect(Collectors.toList());
      fsc.setMissingFuelPrices(missingRates);
    } else {
      fsc.setMissingFuelPrices(null);
    }
    fsc.processFuelSurcharge();
  }

  /**
   * Converts an entry from the meta store's unavailable list into a missing-rate record, with its
   * date cut to the start of the IST day like the other overload.
   */
  private DieselRateDTO buildDieselRateDTO(DieselMasterParamsDTO dieselMasterParamsDTO) {
    DieselRateDTO dieselRateDTO = new DieselRateDTO();
    dieselRateDTO.setCity(dieselMasterParamsDTO.getCity());
    dieselRateDTO.setSource(DieselRateSource.valueOf(dieselMasterParamsDTO.getSource()));
    dieselRateDTO.setDate(
        new DateTime(dieselMasterParamsDTO.getDate()).withZone(Constants.IST_ZONE)
            .withTimeAtStartOfDay().getMillis());
    return dieselRateDTO;
  }

  /**
   * Runs at 06:00:00 every day in IST. The ids chosen by getIdsForFscTodayRateMissing are all set
   * to DATA_MISSING in one call.
   */
  @Override
  @Scheduled(cron = "0 0 6 * * *", zone = "IST")
  public void updateStatusWithFscDataMissing() {
    List<Long> tripBookIds = tripBookService.getIdsForFscTodayRateMissing();
    tripBookService.updateTripBookStatus(tripBookIds, TripBookStatus.DATA_MISSING);
  }
}
