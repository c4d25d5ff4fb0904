/*
 * Links a forward round trip to its return trip through MergedTripBook rows, and undoes such
 * links. mergeTripBooks and unMergeTripBooks write both the MergedTripBook rows and the return
 * TripBook's childOf field (through TripBookService.preProcessAndSave), which keeps the two in
 * step. A merge counts only while its row is active. getMergeRecommendations proposes pairs by
 * route code and departure time without saving anything. The two lookup methods expand ids to
 * their merged partners.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.TripType;
import com.dortavik.prime.billing.dto.TripBookMergeRecommendationDto;
import com.dortavik.prime.billing.entity.mysql.MergedTripBook;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.entity.mysql.base.BaseEntity;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mysql.MergedTripBookRepository;
import com.dortavik.prime.billing.service.TripBookMergeService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class TripBookMergeServiceImpl implements TripBookMergeService {

  private static final Logger log = LoggerFactory.getLogger(TripBookMergeServiceImpl.class);

  @Autowired private TripBookService tripBookService;

  @Autowired private MergedTripBookRepository mergedTripBookRepository;

  /**
   * Each pair is (forward id, return id), and a trip book may appear in only one pair in the whole
   * list. The first repeat makes the method return false before anything is loaded or saved. For
   * example, pairs (1,2) and (2,3) fail on the second pair because 2 was already collected. A null
   * list means nothing to do and returns true.
   */
  @Override
  @Transactional
  public Boolean mergeTripBooks(List<Pair<Long, Long>> mergedTBPairs) {

    if (mergedTBPairs == null) {
      log.info("No trips to merge.");
      return true;
    }

    List<Long> tripBookIds = new ArrayList<>();
    List<MergedTripBook> mergedTripBooks = new ArrayList<>();

    for (Pair<Long, Long> tbPair : mergedTBPairs) {
      if (tripBookIds.contains(tbPair.getFirst()) || tripBookIds.contains(tbPair.getSecond())) {
        log.info("Single trip Passed for merge more than once");
        return false;
      } else {
        tripBookIds.add(tbPair.getFirst());
        tripBookIds.add(tbPair.getSecond());

        mergedTripBooks.add(
            MergedTripBook.builder()
                .forwardTripBookId(tbPair.getFirst())
                .returnTripBookId(tbPair.getSecond())
                .build());
      }
    }

    // Trip books are keyed by id so that each return trip can be found from its merge row below.
    Map<Long, TripBook> tripBookMap =
        tripBookService.getTripBookEntriesById(tripBookIds).stream()
            .collect(Collectors.toMap(x -> x.getId(), x -> x));
    // Validation runs before saveAll. A trip already in an active merge, a non-round trip or a
    // non-editable trip therefore stops the merge before any merge row is saved.
    checkMergeValidations(new ArrayList<>(tripBookMap.values()), tripBookIds);

    mergedTripBookRepository.saveAll(mergedTripBooks);

    List<TripBook> returnTrips = new ArrayList<>();

    for (MergedTripBook mergedTripBook : mergedTripBooks) {
      TripBook tripBook = tripBookMap.get(mergedTripBook.getReturnTripBookId());
      // The return trip records its forward trip in childOf, and unMergeTripBooks clears this
      // field again.
      tripBook.setChildOf(mergedTripBook.getForwardTripBookId());
      returnTrips.add(tripBook);
    }

    tripBookService.preProcessAndSave(returnTrips);

    return true;
  }

  /**
   * Pairing is read-only. Trip books that are billed, in billing or already in an active merge are
   * dropped first. Each remaining forward trip is then greedily paired with the earliest-departing
   * unclaimed return trip on its return route code.
   */
  @Override
  @Transactional
  public TripBookMergeRecommendationDto getMergeRecommendations(List<Long> tripBookIds) {

    if (tripBookIds == null) {
      return TripBookMergeRecommendationDto.builder()
          .danglingForwardTripBooks(Collections.emptyList())
          .danglingReturnTripBooks(Collections.emptyList())
          .tripBookMergeRecommendedPair(Collections.emptyList())
          .tripBooks(Collections.emptyList())
          .build();
    }

    List<TripBook> tripBooks = tripBookService.getTripBookEntriesById(tripBookIds);
    tripBooks = removeUnmergeableTripBooks(tripBooks, tripBookIds);

    List<Pair<Long, Long>> pairs = new ArrayList<>();
    List<Long> danglingForwardTBIds = new ArrayList<>();
    List<Long> danglingReturnTBIds = new ArrayList<>();

    List<TripBook> danglingForwardTBs = new ArrayList<>();
    List<TripBook> danglingReturnTBs = new ArrayList<>();
    MultiValueMap<String, TripBook> returnTBByContractRouteCodeMap = new LinkedMultiValueMap<>();

    Map<String, String> roundTripMap = new HashMap<>();
    for (TripBook tb : tripBooks) {
      // A trip with a return contract route code is treated as a forward leg, and roundTripMap
      // records the route code its return leg runs on. Trips without one are return legs, grouped
      // by their own route code.
      if (null != tb.getReturnContractRouteCode()) {
        danglingForwardTBs.add(tb);
        roundTripMap.put(tb.getContractRouteCode(), tb.getReturnContractRouteCode());
      } else {
        danglingReturnTBs.add(tb);
        returnTBByContractRouteCodeMap.add(tb.getContractRouteCode(), tb);
        // The group is re-sorted after each add, so every return list stays ordered by departure
        // and index 0 is the earliest unclaimed return.
        returnTBByContractRouteCodeMap
            .get(tb.getContractRouteCode())
            .sort(Comparator.comparing(TripBook::getDepartureTimestamp));
      }
    }

    // Forward trips are processed earliest first, so earlier forwards get earlier returns. For
    // example, forwards F1 then F2 on route A with return code B, and returns R1 then R2 on B,
    // give pairs (F1,R1) and (F2,R2). A third forward on A would find the list empty and be
    // reported as dangling.
    danglingForwardTBs.sort(Comparator.comparing(TripBook::getDepartureTimestamp));

    for (TripBook danglingForwardTB : danglingForwardTBs) {
      String returnRouteCode = roundTripMap.get(danglingForwardTB.getContractRouteCode());
      List<TripBook> returnTBs =
          returnTBByContractRouteCodeMap.get(roundTripMap.get(danglingForwardTB.getContractRouteCode()));

      if (!CollectionUtils.isEmpty(returnTBs)) {
        Pair<Long, Long> pair =
            Pair.of(danglingForwardTB.getId(), returnTBs.get(0).getId());
        pairs.add(pair);
        // The chosen return is removed from both the dangling list and its route group, so it
        // cannot be paired twice.
        danglingReturnTBs.remove(returnTBs.get(0));
        returnTBs.remove(0);
        returnTBByContractRouteCodeMap.put(returnRouteCode, returnTBs);
      } else {
        danglingForwardTBIds.add(danglingForwardTB.getId());
      }
    }

    // Return trips that were never claimed are reported as dangling returns.
    for (TripBook danglingReturnTb : danglingReturnTBs) {
      danglingReturnTBIds.add(danglingReturnTb.getId());
    }

    return TripBookMergeRecommendationDto.builder()
        .danglingForwardTripBooks(danglingForwardTBIds)
        .danglingReturnTripBooks(danglingReturnTBIds)
        .tripBooks(tripBookService.convert(tripBooks))
        .tripBookMergeRecommendedPair(pairs)
        .build();
  }

  /**
   * Throws PrimeBillingException if any given id is already the forward or return side of an
   * active merge, or if any loaded trip is not ROUND_TRIP. It also passes each trip to
   * isTripBookEditable.
   */
  private void checkMergeValidations(List<TripBook> tripBooks, List<Long> tripBookIds) {
    if (!CollectionUtils.isEmpty(
            mergedTripBookRepository.findByForwardTripBookIdInAndIsActiveIsTrue(tripBookIds))
        || !CollectionUtils.isEmpty(
            mergedTripBookRepository.findByReturnTripBookIdInAndIsActiveIsTrue(tripBookIds))) {
      throw new PrimeBillingException("Already merged Trips cannot be merged");
    }

    if (!CollectionUtils.isEmpty(tripBooks)) {
      tripBooks.forEach(
          tripBook -> {
            if (!TripType.ROUND_TRIP.equals(tripBook.getRouteType())) {
              throw new PrimeBillingException("All trips should be round trips");
            }
            tripBookService.isTripBookEditable(tripBook);
          });
    }
  }

  /**
   * Keeps trip books that are neither BILLING_IN_PROGRESS nor BILLED and that appear on neither
   * side of an active merge. The result comes from HashMap values, so its order is not kept;
   * getMergeRecommendations sorts it afterwards.
   */
  private List<TripBook> removeUnmergeableTripBooks(
      List<TripBook> tripBooks, List<Long> tripBookIds) {

    Map<Long, TripBook> tripBookMap =
        tripBooks.stream()
            .filter(
                tB ->
                    !TripBookStatus.BILLING_IN_PROGRESS.equals(tB.getTripBookStatus())
                        && !TripBookStatus.BILLED.equals(tB.getTripBookStatus()))
            .collect(Collectors.toMap(BaseEntity::getId, Function.identity()));

    List<MergedTripBook> mergedTripBooks = mergedTripBookRepository
        .findByForwardTripBookIdInAndIsActiveIsTrueOrReturnTripBookIdInAndIsActiveIsTrue(
            tripBookIds, tripBookIds);

    for (MergedTripBook mergedTripBook : mergedTripBooks) {
      if (tripBookMap.containsKey(mergedTripBook.getForwardTripBookId())) {
        tripBookMap.remove(mergedTripBook.getForwardTripBookId());
      }
      if (tripBookMap.containsKey(mergedTripBook.getReturnTripBookId())) {
        tripBookMap.remove(mergedTripBook.getReturnTripBookId());
      }
    }
    return new ArrayList<>(tripBookMap.values());
  }

  /**
   * Passes every return trip book to isTripBookEditable and returns true.
   */
  private Boolean checkUnMergeValidations(List<TripBook> tripBooks) {
    tripBooks.forEach(tB -> tripBookService.isTripBookEditable(tB));
    return true;
  }

  /**
   * Returns a two-way map of the active merges that touch the given ids. A merge of forward 10
   * with return 20 yields 10→20 and 20→10, so a partner id appears as a key even when it was not
   * in the input.
   */
  @Override
  public Map<Long, Long> getMergedTripBooks(List<Long> tripBookIds) {

    List<MergedTripBook> mergedTripBooks = new ArrayList<>();
    Map<Long, Long> mergedTBMap = new HashMap<>();
    mergedTripBooks.addAll(
        mergedTripBookRepository.findByForwardTripBookIdInAndIsActiveIsTrue(tripBookIds));
    mergedTripBooks.addAll(
        mergedTripBookRepository.findByReturnTripBookIdInAndIsActiveIsTrue(tripBookIds));
    for (MergedTripBook mergedTripBook : mergedTripBooks) {
      mergedTBMap.put(
          mergedTripBook.getForwardTripBookId(), mergedTripBook.getReturnTripBookId());
      mergedTBMap.put(
          mergedTripBook.getReturnTripBookId(), mergedTripBook.getForwardTripBookId());
    }
    return mergedTBMap;
  }

  @Transactional
  @Override
  public Boolean unMergeTripBooks(List<Long> unMergedTBIds) {

    if (unMergedTBIds == null) {
      log.info("No trips to unmerge");
      return true;
    }

    // Active merges are looked up from both sides, so passing only the forward id or only the
    // return id unmerges the whole pair.
    List<MergedTripBook> tripBooksToUnMerge =
        mergedTripBookRepository.findByForwardTripBookIdInAndIsActiveIsTrue(unMergedTBIds);
    tripBooksToUnMerge.addAll(
        mergedTripBookRepository.findByReturnTripBookIdInAndIsActiveIsTrue(unMergedTBIds));

    // When both ids of a pair are passed, the same merge row comes back from both queries. Keying
    // by row id keeps one copy, so the row is deactivated and its return trip loaded only once.
    Map<Long, MergedTripBook> tbMap = new HashMap<>();
    tripBooksToUnMerge.stream()
        .forEach(
            tb -> {
              MergedTripBook mergedTripBook = tbMap.put(tb.getId(), tb);
            });

    List<MergedTripBook> unmergedTripBooks = new ArrayList<>();
    List<Long> returnTripBooksIds = new ArrayList<>();
    for (MergedTripBook mergedTripBook : tbMap.values()) {
      // Rows are deactivated, not deleted. The merge queries match only active rows, so a
      // deactivated pair can be merged again.
      mergedTripBook.setIsActive(false);
      unmergedTripBooks.add(mergedTripBook);
      returnTripBooksIds.add(mergedTripBook.getReturnTripBookId());
    }

    List<TripBook> returnTripBooks =
        tripBookService.getTripBookEntriesById(returnTripBooksIds);
    // Editability is checked on the return trips before the saveAll and preProcessAndSave calls.
    checkUnMergeValidations(returnTripBooks);

    for (TripBook tripBook : returnTripBooks) {
      tripBook.setChildOf(null);
    }

    mergedTripBookRepository.saveAll(unmergedTripBooks);

    tripBookService.preProcessAndSave(returnTripBooks);

    return true;
  }

  /**
   * Adds to the given list the partner id of every active merge touching it, then returns that
   * same list. The caller's list is therefore changed and must accept additions. For example, [10]
   * with an active merge (10,20) becomes [10,20], and ids already present are not added twice.
   */
  @Override
  public List<Long> getTripBookIdsWithMergedTrips(List<Long> tripBookIds) {
    List<MergedTripBook> mergedTripBooks = mergedTripBookRepository
        .findByForwardTripBookIdInAndIsActiveIsTrueOrReturnTripBookIdInAndIsActiveIsTrue(
            tripBookIds, tripBookIds);

    if (!CollectionUtils.isEmpty(mergedTripBooks)) {
      mergedTripBooks.forEach(
          mTB -> {
            if (!tripBookIds.contains(mTB.getForwardTripBookId())) {
              tripBookIds.add(mTB.getForwardTripBookId());
            }
            if (!tripBookIds.contains(mTB.getReturnTripBookId())) {
              tripBookIds.add(mTB.getReturnTripBookId());
            }
          });
    }

    return tripBookIds;
  }
}
