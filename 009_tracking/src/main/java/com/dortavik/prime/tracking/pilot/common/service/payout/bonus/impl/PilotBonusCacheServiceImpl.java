/*
 * Keeps a cache of active pilot trip and detention bonuses and answers filtered queries over it.
 * Each entry is keyed by a type prefix plus the bonus id. init bulk-loads the bonuses of trips
 * completed in the last 31 days. It sends each one through the same two update methods used for
 * single changes, which create or refresh an entry or remove it when the bonus is inactive.
 * getFilteredList turns the filter fields into one combined predicate and hands it to the
 * inherited list lookup.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.hazelcast.aws.utility.StringUtil;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotBonusFiltersDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusCacheObject;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.PilotBonusCacheService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.TripBonusService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.CacheHandler;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class PilotBonusCacheServiceImpl extends CacheHandler<PilotBonusCacheObject, String> implements
    PilotBonusCacheService {

    private static final Logger log = LoggerFactory.getLogger(PilotBonusCacheServiceImpl.class);

    @Autowired
    private PilotTripService pilotTripService;
    @Autowired
    private UserService userService;
    @Autowired
    private TripBonusService tripBonusService;
    @Autowired
    private DetentionBonusService detentionBonusService;

    /**
     * The prefixes keep trip and detention ids apart in one key space, so trip bonus 42 is TB_42
     * and detention bonus 42 is DB_42.
     */
    public static final String tripBonusPrefix = "TB_";
    public static final String detentionBonusPrefix = "DB_";

    @Override
    public void init() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        DateTime now = DateTime.now();
        // The window runs from 31 days before now up to now, with a null pilot argument.
        List<PilotTrip> pilotTrips = pilotTripService.findTripsCompletedInBetweenForPilots(null, now.minusDays(31), now);
        // Collectors.toMap throws IllegalStateException if two trips share an id.
        Map<Long, PilotTrip> pilotTripMap = pilotTrips.stream().collect(Collectors.toMap(PilotTrip::getId, x -> x));
        Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();

        // Distinct trip ids go in batches of 5000, so 12000 ids make three lookups of 5000, 5000
        // and 2000.
        List<List<Long>> pilotTripIdBatches = ListUtils.getChunkList(
            pilotTrips.stream().map(x->x.getId()).distinct().collect(Collectors.toList()), 5000
        );

        pilotTripIdBatches.forEach( pilotTripIdBatch -> {
            List<TripBonus> tripBonuses = tripBonusService.getFinalAndActiveTripBonusesByTripIds(pilotTripIdBatch);
            List<DetentionBonus> detentionBonuses = detentionBonusService.getByPilotTripIds(pilotTripIdBatch);

            tripBonuses.forEach(tb -> {
                // A manual completion time takes precedence over the actual one.
                DateTime pilotTripCompletionTime = pilotTripMap.get(tb.getPilotTripId()).getManualCompletionTime() != null? pilotTripMap.get(tb.getPilotTripId()).getManualCompletionTime() : pilotTripMap.get(tb.getPilotTripId()).getActualCompletionTime();
                // The employee code comes from the pilot's user record, and inactive users are
                // included.
                updateFromTripBonus(tb, pilotTripCompletionTime, userMap.get(tb.getPilotId()).getEmpCode());
            });

            detentionBonuses.forEach(db -> {
                DateTime pilotTripCompletionTime = pilotTripMap.get(db.getPilotTripId()).getManualCompletionTime() != null? pilotTripMap.get(db.getPilotTripId()).getManualCompletionTime() : pilotTripMap.get(db.getPilotTripId()).getActualCompletionTime();
                updateFromDetentionBonus(db, pilotTripCompletionTime, userMap.get(db.getPilotId()).getEmpCode());
            });

        });



        stopWatch.stop();
        // Logs the elapsed milliseconds of the whole load.
        log.info("Time taken to initialize one month pilot bonus data in cache: {}", stopWatch.getLastTaskTimeMillis());
    }

    @Override
    public String getCacheKey() {
        return "pilotBonusCacheMap";
    }

    /**
     * No loader backs this cache; entries exist only through the update methods.
     */
    @Override
    public PilotBonusCacheObject getNonCachedObject(String key) {
        log.info("Not required here");
        return null;
    }

    @Override
    public void updateFromDetentionBonus(DetentionBonus detentionBonus, DateTime pilotTripCompletionTime, String pilotEmpCode) {
        String key = detentionBonusPrefix + detentionBonus.getId().toString();
        // An inactive bonus removes its entry instead of updating it.
        if (!detentionBonus.getIsActive()) {
            super.clear(key);
        } else {
            PilotBonusCacheObject cacheObject = getCachedObject(key);
            // New entries get their type, key and employee code once; later calls keep them and
            // refresh only the mutable fields. requireNonNull throws on a null employee code, but
            // only when an entry is created.
            if (cacheObject  == null) {
                cacheObject = PilotBonusCacheObject.builder()
                    .bonusType(PilotBonusDTO.getBonusTypeFromDetentionType(detentionBonus.getDetentionType()))
                    .bonusUID(key)
                    .empCode(Objects.requireNonNull(pilotEmpCode))
                    .build();
            }

            cacheObject.setStatus(detentionBonus.getStatus());
            // intValue drops any fractional part of the allowance; a null allowance stays null.
            cacheObject.setPayoutAmount(detentionBonus.getDetentionAllowanceAmount() != null ? detentionBonus.getDetentionAllowanceAmount().intValue() : null);
            cacheObject.setComments(detentionBonus.getComments());
            cacheObject.setWflMergeId(detentionBonus.getMergeDetentionId());

            // A null time keeps the time already stored, so callers without a completion time do
            // not erase it.
            if (pilotTripCompletionTime != null) {
                cacheObject.setPilotTripCompletionTime(pilotTripCompletionTime);
            }

            // The entry is written back under its key so the changes reach the cache.
            super.update(key, cacheObject);
        }
    }

    @Override
    public void updateFromTripBonus(TripBonus tripBonus, DateTime pilotTripCompletionTime, String pilotEmpCode) {
        // Same flow as the detention path, but the type is always TRIP_BONUS, the employee code is
        // not null-checked and no merge id is set.
        String key = tripBonusPrefix + tripBonus.getId().toString();
        if (!tripBonus.getIsActive()) {
            super.clear(key);
        } else {
            PilotBonusCacheObject cacheObject = getCachedObject(key);
            if (cacheObject  == null) {
                cacheObject = PilotBonusCacheObject.builder()
                    .bonusType(PilotBonusDisplayType.TRIP_BONUS)
                    .empCode(pilotEmpCode)
                    .bonusUID(key)
                    .build();
            }

            cacheObject.setStatus(tripBonus.getStatus());
            cacheObject.setPayoutAmount(tripBonus.getTotalBonus());
            cacheObject.setComments(tripBonus.getComments());

            if (pilotTripCompletionTime != null) {
                cacheObject.setPilotTripCompletionTime(pilotTripCompletionTime);
            }

            super.update(key, cacheObject);
        }
    }

    @Override
    public List<PilotBonusCacheObject> getFilteredList(PilotBonusFiltersDto filtersDto) {
        // Start and end dates are required, and requireNonNull throws if either is missing. The
        // other filters narrow this range with AND.
        Predicate<String, PilotBonusCacheObject> predicate = Predicates.between(
            "pilotTripCompletionTime",
            Objects.requireNonNull(filtersDto.getStartDate()),
            Objects.requireNonNull(filtersDto.getEndDate())
        );

        // Null or ALL_BONUSES means no type filter.
        if (filtersDto.getBonusType() != null && !filtersDto.getBonusType().equals(PilotBonusDisplayType.ALL_BONUSES )) {
            predicate = Predicates.and(predicate, Predicates.equal("bonusType", filtersDto.getBonusType()));
        }

        // The key list filter is added only when the list is non-empty.
        if (!StringUtil.isEmpty(filtersDto.getBonusUIDList())) {
            predicate = Predicates.and(predicate, Predicates.in("bonusUID", filtersDto.getBonusUIDList()));
        }

        if (!StringUtil.isEmpty(filtersDto.getPartialPilotCode())) {
            // Substring match: a partial code AB becomes the pattern %AB%.
            predicate = Predicates.and(predicate, Predicates.like("empCode", "%" + filtersDto.getPartialPilotCode() + "%"));
        }

        if (filtersDto.getStatus() != null) {
            predicate = Predicates.and(predicate, Predicates.equal("status", filtersDto.getStatus()));
        }

        if (!StringUtil.isEmpty(filtersDto.getPartialComment())) {
            predicate = Predicates.and(predicate, Predicates.like("comments", "%" + filtersDto.getPartialComment() + "%"));
        }

        // Missing bounds default to 0 and Integer.MAX_VALUE. If neither is set, no amount filter
        // is added, and entries with a null amount stay in the result.
        int minimumAmount = filtersDto.getMinimumBonusAmount() != null ? filtersDto.getMinimumBonusAmount() : 0;
        int maximumAmount = filtersDto.getMaximumBonusAmount() != null ? filtersDto.getMaximumBonusAmount() : Integer.MAX_VALUE;

        // A minimum of 500 alone gives a range of 500 to 2147483647.
        if (minimumAmount != 0 || maximumAmount != Integer.MAX_VALUE) {
            predicate = Predicates.and(predicate, Predicates.between("payoutAmount", minimumAmount, maximumAmount));
        }

        // The inherited lookup runs the combined predicate against the cache.
        return getList(predicate);
    }
}
