/*
 * Builds a pilot's timeline as typed intervals over a range that validate requires to start and
 * end at midnight in the ChronosConstants.IST zone and to not lie in the future. generateIntervals
 * turns the duties, activities, rests, leaves, penalties and tag records held in Params into
 * PCIntervalRaw records, one pass per PCIntervalType. rawBreakdown cuts duty-not-given records at
 * the first penalty, and updateTagInfoAndSplit cuts the other records at tag boundaries, copies
 * home node, onboarding and active values into their contexts, and drops the tag records.
 * getInterval, trimBulk and updateVoids work on Interval lists that carry each raw record's
 * priority and id, slicing them into one-day windows and padding gaps with UNKNOWN.
 * getOverlappingInterval and getPCInterval map pieces back to raw records and build PCInterval
 * objects with activity distances prorated by duration, while several steps mutate the lists and
 * records passed in.
 */
package com.dortavik.prime.tracking.pilot.common.service.continuum;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.algorithm.Interval;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.AbstractInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.ActiveInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.ActivityInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.ActivityWaitInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.AwayRestInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.DutyInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.DutyNotGivenInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.HomeNodeInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.InActiveInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.LeaveInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.OnBoardingInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.Params;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.PenaltyInterval;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.PostDutyHomeRestInterval;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.ExtendedPilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.continuum.PCInterval;
import com.dortavik.prime.tracking.pilot.common.model.mysql.continuum.PCIntervalRaw;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Holds only static helpers and no mutable state of its own; the class is final and
 * package-private.
 */
final class RunnerUtils {

    private static final Logger log = LoggerFactory.getLogger(RunnerUtils.class);
    /**
     * Arrays.asList gives a fixed-size list, so add or remove calls on it throw
     * UnsupportedOperationException.
     */
    static final List<PenaltyType> penaltyTypes = Arrays.asList(PenaltyType.NOT_CONFIRMED, PenaltyType.NOT_REPORTED);

    // ==========================================Static Methods================================================

    private static Object deepCopy(Object object) {
        // Copies by writing the object through Java serialization and reading it back, so the
        // whole object graph must be Serializable; the copy shares no mutable objects with the
        // source. Any failure is logged and null is returned, and callers here cast the result
        // directly.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(object);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            ObjectInputStream objInputStream = new ObjectInputStream(inputStream);
            return objInputStream.readObject();
        } catch (Exception e) {
            log.error("deep copy failure ", e);
        }
        return null;
    }

    /**
     * The raw record's id goes into the Interval's type field, which getOverlappingInterval later
     * uses to tell real intervals from the UNKNOWN gap intervals that have an empty type.
     */
    static Interval getInterval(PCIntervalRaw pcInterval) {
        return Interval.builder().startTime(pcInterval.getStartTimestamp())
                .endTime(pcInterval.getEndTimestamp())
                .priority(pcInterval.getIntervalType().getPriority())
                .type(pcInterval.getId())
                .build();
    }

    /**
     * Walks a list that is expected to be sorted by start time and stops at the first interval
     * that starts after doj. Intervals that end on or before doj are removed, and the first one
     * that straddles doj is clipped to start at doj. Example: with doj 10:00 and [8-9, 9-11,
     * 11-12], 8-9 is removed, 9-11 becomes 10-11, and the loop ends.
     */
    static void skipIntervalsBasisDoj(List<PCInterval> intervals, DateTime doj) {
        Iterator<PCInterval> it = intervals.iterator();
        while (it.hasNext()) {
            PCInterval next = it.next();
            if (next.getStartTimestamp().isAfter(doj)) {
                break;
            }
            // An interval starting exactly at doj needs no change. continue, rather than break,
            // lets the next ones still be checked.
            if (!next.getStartTimestamp().isBefore(doj))
                continue;
            // Removal goes through the iterator so that the list can be changed during the walk
            // without a ConcurrentModificationException.
            if (next.getEndTimestamp().isAfter(doj)) {
                next.setStartTimestamp(doj);
                break;
            } else {
                it.remove();
            }
        }
    }

    /**
     * Scans from the last interval backwards and flags the context of each trailing interval whose
     * type is marked removeIfHanging. The intervals stay in the list. The scan stops at the first
     * interval with a null context or an unflagged type, so only the unbroken tail is marked. An
     * empty list is left unchanged.
     */
    static void skipHangingIntervals(List<PCInterval> intervals) {
        for (int count = intervals.size() - 1; count >= 0; count--) {
            PCInterval pcInterval = intervals.get(count);
            if (null == pcInterval.getContext() || !pcInterval.getIntervalType().isRemoveIfHanging())
                break;
            pcInterval.getContext().setSkip(true);
        }
    }

    /**
     * Returns the first raw record, in list order, that overlaps the interval with positive
     * length. Touching endpoints do not count: for interval 10-12, a raw record 12-14 fails
     * because 12 is not after 12.
     */
    static PCIntervalRaw getOverlappingInterval(Interval interval1, List<PCIntervalRaw> intervals) {
        // Gap intervals made by getUnknownInterval have an empty type and no raw source, so they
        // map to null. getPCInterval then gives them the UNKNOWN type.
        if (interval1.getType().equals("")) return null;
        for (PCIntervalRaw interval2 : intervals) {
            if (interval1.getEndTime().isAfter(interval2.getStartTimestamp())
                    && interval1.getStartTime().isBefore(interval2.getEndTimestamp()))
                return interval2;
        }
        return null;
    }

    /**
     * Fills a gap with the UNKNOWN priority and an empty type, so that later lookups treat it as
     * having no raw record.
     */
    private static Interval getUnknownInterval(DateTime startTimestamp, DateTime endTimestamp) {
        return Interval.builder().startTime(startTimestamp)
                .endTime(endTimestamp)
                .priority(PCIntervalType.UNKNOWN.getPriority())
                .type("")
                .build();
    }

    /**
     * Keeps the source's priority and type but takes new bounds; trim uses it to clip an interval
     * to a window.
     */
    private static Interval getInterval(Interval interval, DateTime startTimestamp, DateTime endTimestamp) {
        return Interval.builder().startTime(startTimestamp)
                .endTime(endTimestamp)
                .priority(interval.getPriority())
                .type(interval.getType())
                .build();
    }

    /**
     * The split points are the sorted start times of the given tag records. Each non-tag interval
     * is cut at every split point strictly inside it. The earlier piece is emitted and cutting
     * continues on the rest, so pieces come out in time order. Example: 08-20 with splits at 10
     * and 15 gives 08-10, 10-15 and 15-20. Tag intervals pass through whole. Because split changes
     * the original record's end, records in the input list are modified too.
     */
    private static List<PCIntervalRaw> splitIntervals(List<PCIntervalRaw> pcIntervals, List<PCIntervalRaw> tagList) {
        List<DateTime> spliters = tagList.stream().map(PCIntervalRaw::getStartTimestamp).sorted().collect(Collectors.toList());
        List<PCIntervalRaw> finalList = new LinkedList<>();
        for (PCIntervalRaw interval : pcIntervals) {
            PCIntervalRaw temp = interval;
            for (DateTime split : spliters) {
                if (temp.getIntervalType().isTagInterval()) {
                    continue;
                }
                // The strict comparisons keep a split point that sits exactly on a bound from
                // making an empty piece.
                if (temp.getStartTimestamp().isBefore(split) && temp.getEndTimestamp().isAfter(split)) {
                    Pair<PCIntervalRaw, PCIntervalRaw> pair = split(temp, split);
                    finalList.add(pair.getKey());
                    temp = pair.getValue();
                }
            }
            finalList.add(temp);
        }
        return finalList;
    }

    private static Pair<PCIntervalRaw, PCIntervalRaw> split(PCIntervalRaw interval, DateTime split) {
        // The original bounds are read here, before the setters below change them. Each half's
        // context is computed from the full bounds before they change.
        DateTime intervalStart = interval.getStartTimestamp();
        DateTime intervalEnd = interval.getEndTimestamp();
        // The copy is taken before any setter runs, so it starts with the original end and its own
        // context object. This keeps later context edits, such as the tag values set in
        // updateTagInfoAndSplit, from leaking between the two halves.
        PCIntervalRaw newInterval = (PCIntervalRaw) RunnerUtils.deepCopy(interval);
        AbstractInterval firstContext = getUpdatedContext(interval, intervalStart, split);
        AbstractInterval secondContext = getUpdatedContext(newInterval, split, intervalEnd);
        interval.setEndTimestamp(split);
        newInterval.setStartTimestamp(split);
        interval.setContext(firstContext);
        newInterval.setContext(secondContext);
        // The first element is the original record, shortened in place; the second is the
        // serialized copy.
        return new Pair<>(interval, newInterval);
    }

    /**
     * Cuts the merged list into consecutive one-day windows from startTimestamp. plusDays follows
     * the calendar in the DateTime's own zone. Windows are produced only while their end does not
     * pass endTimestamp, so a trailing partial day is left out, and a range shorter than a day
     * gives an empty result. Example: a range from day 1 00:00 to day 3 00:00 gives two windows,
     * and an interval from 23:00 to 01:00 across them becomes two pieces.
     */
    static List<Interval> trimBulk(DateTime startTimestamp, DateTime endTimestamp, List<Interval> merge) {
        List<Interval> result = new ArrayList<>();
        DateTime start = startTimestamp;
        DateTime end = startTimestamp.plusDays(1);
        while (!end.isAfter(endTimestamp)) {
            result.addAll(RunnerUtils.trim(start, end, merge));
            start = end;
            end = start.plusDays(1);
        }
        // Stream.sorted is stable on this ordered stream, so pieces that start at the same time
        // keep the order in which they were collected.
        return result.stream().sorted(Comparator.comparing(Interval::getStartTime)).collect(Collectors.toList());
    }

    /**
     * Keeps only intervals that share positive length with the window and clips them to the
     * window's bounds, building new Interval objects and leaving the input list untouched.
     * Example: for window 00:00-24:00, an interval from 22:00 to 02:00 the next day becomes
     * 22:00-24:00.
     */
    private static List<Interval> trim(DateTime startTimestamp, DateTime endTimestamp, List<Interval> data) {
        List<Interval> merge = new LinkedList<>();
        for (Iterator<Interval> iterator = data.iterator(); iterator.hasNext(); ) {
            Interval next = iterator.next();
            if (!next.getEndTime().isAfter(startTimestamp)) {
                continue;
            }
            if (!next.getStartTime().isBefore(endTimestamp)) {
                continue;
            }
            merge.add(getInterval(next,
                    next.getStartTime().isBefore(startTimestamp) ? startTimestamp : next.getStartTime(),
                    next.getEndTime().isAfter(endTimestamp) ? endTimestamp : next.getEndTime()));
        }
        return merge;
    }

    /**
     * Scales val by the length of the first range over the length of the second, capped at 1, then
     * rounds to two decimals. Example: 100 over a 2h piece of an 8h whole gives 25.0. If the
     * second length is zero and the first positive, the ratio is Infinity and is capped to 1. If
     * both are zero, the ratio is NaN and Math.round turns the result into 0.
     */
    private static double splitByRatio(double val, DateTime startTime1, DateTime endTime1, DateTime startTime2, DateTime endTime2) {
        double ratio = (double) (endTime1.getMillis() - startTime1.getMillis()) / (endTime2.getMillis() - startTime2.getMillis());
        if (ratio > 1) {
            log.error("Ratio is above 1");
            ratio = 1;
        }
        double result = val * ratio;
        // Rounds to two decimals: 33.3333 becomes 3333.33, rounds to 3333, and ends as 33.33.
        return (double) Math.round(result * 100) / 100;
    }

    /**
     * raw is null for gap pieces. The result is then UNKNOWN with the given pilotId, a null
     * context and no reference id. Otherwise the raw record's type, pilot and id are kept, and its
     * context is prorated if the piece is shorter than the record.
     */
    static PCInterval getPCInterval(PCIntervalRaw raw, Interval interval, Long pilotId) {
        AbstractInterval context = getUpdatedContext(raw, interval.getStartTime(), interval.getEndTime());
        return PCInterval.builder().startTimestamp(interval.getStartTime())
                .endTimestamp(interval.getEndTime())
                .intervalType(raw != null ? raw.getIntervalType() : PCIntervalType.UNKNOWN)
                .context(context)
                .pilotId(raw != null ? raw.getPilotId() : pilotId)
                .refInterval(null != raw ? raw.getId() : null)
                .build();
    }

    /**
     * Only ActivityInterval contexts are copied, and only when the piece's bounds differ from the
     * record's. Their distance and actual distance are scaled by the piece's share of the record's
     * duration. Example: for a record from 08 to 12 with distance 40 and a piece from 10 to 12,
     * the copy gets 20.0. Other contexts are returned as the same shared object, and a null raw
     * gives null.
     */
    private static AbstractInterval getUpdatedContext(PCIntervalRaw raw, DateTime intervalStart, DateTime intervalEnd) {
        AbstractInterval context = raw != null ? raw.getContext() : null;
        if (context instanceof ActivityInterval && (!raw.getStartTimestamp().equals(intervalStart) || !raw.getEndTimestamp().equals(intervalEnd))) {
            ActivityInterval i = (ActivityInterval) RunnerUtils.deepCopy(context);
            i.setDistance(RunnerUtils.splitByRatio(i.getDistance(), intervalStart, intervalEnd, raw.getStartTimestamp(), raw.getEndTimestamp()));
            i.setActualDistance(RunnerUtils.splitByRatio(i.getActualDistance(), intervalStart, intervalEnd, raw.getStartTimestamp(), raw.getEndTimestamp()));
            context = i;
        }
        return context;
    }

    /**
     * Expects intervals sorted by start time. It adds UNKNOWN intervals for the gap before the
     * first interval, the gap after the last one, and each gap where the previous interval ends
     * strictly before the next one starts. Overlapping or touching neighbours get no gap. An empty
     * list gives an empty list.
     */
    static List<Interval> updateVoids(List<Interval> intervals, DateTime startTimestamp, DateTime endTimestamp) {
        List<Interval> result = new LinkedList<>();
        int intervalsSize = intervals.size();
        for (int i = 0; i < intervalsSize; i++) {
            Interval interval = intervals.get(i);
            // add unknown interval before any other interval starts
            if (i == 0 && interval.getStartTime().isAfter(startTimestamp)) {
                result.add(RunnerUtils.getUnknownInterval(startTimestamp, interval.getStartTime()));
            }
            // add unknown interval after all interval ends
            if (i == intervalsSize - 1 && interval.getEndTime().isBefore(endTimestamp)) {
                result.add(RunnerUtils.getUnknownInterval(interval.getEndTime(), endTimestamp));
            }
            // add unknown interval between a one end and other start
            if (i > 0 && intervals.get(i - 1).getEndTime().isBefore(interval.getStartTime())) {
                result.add(RunnerUtils.getUnknownInterval(intervals.get(i - 1).getEndTime(), interval.getStartTime()));
            }
            result.add(interval);
        }
        return result;
    }

    /**
     * Keeps only records with both bounds set and an end strictly after the start, returning a new
     * list. Zero-length and reversed records are dropped.
     */
    static List<PCIntervalRaw> nonBeforeEndTimestamp(List<PCIntervalRaw> generateIntervals) {
        return generateIntervals.stream()
                .filter(p -> null != p.getEndTimestamp() && null != p.getStartTimestamp() && p.getEndTimestamp().isAfter(p.getStartTimestamp()))
                .collect(Collectors.toList());
    }

    /**
     * Splits each DUTY_NOT_GIVEN record at the earliest penalty time that falls inside it. The
     * earlier part is marked not post-penalty and the later part post-penalty. Example:
     * 06:00-18:00 with a penalty at 09:00 becomes 06-09 (false) and 09-18 (true). Records of other
     * types are left untouched, and the same list is modified and returned. Each such record's
     * context must be a DutyNotGivenInterval for the casts to succeed.
     */
    static List<PCIntervalRaw> rawBreakdown(List<PCIntervalRaw> intervals, Params params) {
        List<PCIntervalRaw> newIntervals = new ArrayList<>();
        for (PCIntervalRaw interval : intervals) {
            if (PCIntervalType.DUTY_NOT_GIVEN == interval.getIntervalType()) {
                // The penalty lookup uses the record's original bounds, before any null bound is
                // replaced by the Params range below.
                DateTime penaltyStartTimestamp = RunnerUtils.getFirstPenaltyTimestampBetween(params,
                        interval.getStartTimestamp(),
                        interval.getEndTimestamp());
                if (null == interval.getStartTimestamp()) {
                    interval.setStartTimestamp(params.getStartTimestamp());
                }
                if (null == interval.getEndTimestamp()) {
                    interval.setEndTimestamp(params.getEndTimestamp());
                }
                if (null != penaltyStartTimestamp && CommonUtils.isBetween(penaltyStartTimestamp, interval.getStartTimestamp(), interval.getEndTimestamp())) {
                    // The copy is taken before the end is moved, so the new piece keeps the
                    // original end and has its own context. Setting postPenalty on one piece
                    // therefore does not affect the other.
                    PCIntervalRaw newInterval = (PCIntervalRaw) RunnerUtils.deepCopy(interval);
                    interval.setEndTimestamp(penaltyStartTimestamp);
                    ((DutyNotGivenInterval) interval.getContext()).setPostPenalty(false); // all better be false
                    newInterval.setStartTimestamp(penaltyStartTimestamp);
                    ((DutyNotGivenInterval) newInterval.getContext()).setPostPenalty(true); // new interval should be post penalty.
                    newIntervals.add(newInterval);
                } else {
                    ((DutyNotGivenInterval) interval.getContext()).setPostPenalty(false);
                }
            }
        }
        // New pieces are added only after the loop, because adding to the list during the for-each
        // would throw ConcurrentModificationException. This also means they are not split again.
        intervals.addAll(newIntervals);
        return intervals;
    }

    /**
     * Visits every PCIntervalType in declaration order and builds raw records for the types that
     * have a branch below; other types add nothing. The result is grouped by type, not sorted by
     * time, and its records may be empty or reversed for nonBeforeEndTimestamp to drop. Rest
     * lengths come from Long map values that are unboxed, so the rest maps must hold an entry for
     * each duty looked up.
     */
    static List<PCIntervalRaw> generateIntervals(Params params) {
        List<PCIntervalRaw> intervals = new LinkedList<>();
        PilotActivity prevActivity;
        Long restMillis;
        for (PCIntervalType value : PCIntervalType.values()) {
            // One record per ordered duty, from actual report to actual completion. A duty that is
            // not yet completed runs to the range end. isAuto is set when the duty was created by
            // the system user.
            if (value == PCIntervalType.DUTY) {
                for (Long dutyId : params.getOrderedDutyIds()) {
                    PilotDuty duty = params.getDutyMap().get(dutyId);
                    DutyInterval interval1 = new DutyInterval();
                    interval1.setId(duty.getId());
                    interval1.setReportingNodeId(duty.getReportingNodeId());
                    interval1.setIsAuto(Constants.SYSTEM_USER.equals(duty.getCreatedBy()));
                    DateTime endTimestamp = null == duty.getActualCompletionTimestamp() ? params.getEndTimestamp() : duty.getActualCompletionTimestamp();
                    intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), duty.getActualReportTimestamp(), endTimestamp, duty.getLastUpdatedTimestamp(), interval1));
                }
            } else if (value == PCIntervalType.DUTY_NOT_GIVEN) {
                List<Long> orderedDutyIds = params.getOrderedDutyIds();
                PilotDuty prevDuty = null != params.getPrevDutyId() ? params.getDutyMap().get(params.getPrevDutyId()) : null;
                for (Long dutyId : orderedDutyIds) {
                    PilotDuty duty = params.getDutyMap().get(dutyId);
                    DateTime startTimestamp = null != prevDuty && null != prevDuty.getActualCompletionTimestamp() ?
                            prevDuty.getActualCompletionTimestamp().plus(params.getDutyRestMillisMap().get(prevDuty.getId())) :
                            params.getStartTimestamp();
                    if (startTimestamp.isBefore(duty.getActualReportTimestamp())) {
                        DutyNotGivenInterval interval1 = new DutyNotGivenInterval();
                        interval1.setId(duty.getId());
                        interval1.setPostDuty(false);
                        intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), startTimestamp, duty.getActualReportTimestamp(), duty.getLastUpdatedTimestamp(), interval1));
                    }
                    prevDuty = duty;
                }
                // After the loop prevDuty is the last ordered duty, or the duty before the range
                // if there are none. Its post-rest time up to the range end becomes a postDuty
                // gap. With no duty at all, the whole range is one gap with a null id.
                if (null != prevDuty) {
                    if (null != prevDuty.getActualCompletionTimestamp()) {
                        DateTime natAfterRest = prevDuty.getActualCompletionTimestamp().plus(params.getDutyRestMillisMap().get(prevDuty.getId()));
                        DateTime endTimestamp = params.getEndTimestamp();
                        if (natAfterRest.isBefore(endTimestamp)) {
                            DutyNotGivenInterval interval1 = new DutyNotGivenInterval();
                            interval1.setId(prevDuty.getId());
                            interval1.setPostDuty(true);
                            intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), natAfterRest, endTimestamp, prevDuty.getLastUpdatedTimestamp(), interval1));
                        }
                    }
                } else {
                    DutyNotGivenInterval interval1 = new DutyNotGivenInterval();
                    interval1.setId(null);
                    interval1.setPostDuty(false);
                    intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), params.getStartTimestamp(), params.getEndTimestamp(), null, interval1));
                }
            } else if (value == PCIntervalType.POST_DUTY_HOME_REST) {
                // The rest of the duty before the range is added only if it reaches past the range
                // start. The record still begins at that duty's completion, which may fall before
                // the range.
                if (null != params.getPrevDutyId()) {
                    PilotDuty duty = params.getDutyMap().get(params.getPrevDutyId());
                    DateTime natAfterRest = duty.getActualCompletionTimestamp().plus(params.getDutyRestMillisMap().get(duty.getId()));
                    if (natAfterRest.isAfter(params.getStartTimestamp())) {
                        PostDutyHomeRestInterval interval1 = new PostDutyHomeRestInterval();
                        interval1.setId(duty.getId());
                        intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), duty.getActualCompletionTimestamp(), natAfterRest, duty.getLastUpdatedTimestamp(), interval1));
                    }
                }
                // Each completed duty in the range gets a rest record from its completion to
                // completion plus rest.
                for (Long dutyId : params.getOrderedDutyIds()) {
                    PilotDuty duty = params.getDutyMap().get(dutyId);
                    if (duty.getDutyState().equals(PilotDutyState.COMPLETED)) {
                        DateTime natAfterRest = duty.getActualCompletionTimestamp().plus(params.getDutyRestMillisMap().get(duty.getId()));
                        PostDutyHomeRestInterval interval1 = new PostDutyHomeRestInterval();
                        interval1.setId(duty.getId());
                        intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), duty.getActualCompletionTimestamp(), natAfterRest, duty.getLastUpdatedTimestamp(), interval1));
                    }
                }
            } else if (value == PCIntervalType.ACTIVITY) {
                // Only activities with an actual completion time become records. Planned distance
                // comes from getTotalDistance, actual distance defaults to 0, and the role comes
                // from the first plan.
                for (Map.Entry<PilotActivity, List<PilotActivityPlan>> entry : params.getPlanMap().entrySet()) {
                    PilotActivity activity = entry.getKey();
                    if (null != activity.getActualCompletionTime()) {
                        List<PilotActivityPlan> plans = entry.getValue();
                        ActivityInterval interval1 = new ActivityInterval();
                        interval1.setId(activity.getId());
                        interval1.setDistance(getTotalDistance(plans, params));
                        interval1.setActualDistance(params.getActivityIdToActualDistanceMap().getOrDefault(activity.getId(), 0D));
                        interval1.setPilotRole(getPilotRole(plans));
                        intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), activity.getActualStartTimestamp(), activity.getActualCompletionTime(), activity.getLastUpdatedTimestamp(), interval1));
                    }
                }
            } else if (value == PCIntervalType.AWAY_REST) {
                // Each completed activity of each duty gets a rest record starting at its
                // completion. An activity missing from the rest map gets zero rest and so a
                // zero-length record.
                for (Long dutyId : params.getOrderedDutyIds()) {
                    List<PilotActivity> activities = params.getDutyIdToActivityMap().get(dutyId);
                    if (CollectionUtils.isEmpty(activities)) {
                        continue;
                    }
                    for (PilotActivity activity : activities) {
                        if (activity.getActivityStatus().equals(ActivityStatus.COMPLETED)) {
                            restMillis = params.getActivityRestMillis().getOrDefault(activity.getId(), 0L);
                            AwayRestInterval interval1 = new AwayRestInterval();
                            interval1.setNodeId(activity.getEndNodeId());
                            interval1.setNodeType(activity.getEndNodeType());
                            interval1.setId(activity.getId());
                            intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), activity.getActualCompletionTime(), activity.getActualCompletionTime().plus(restMillis), activity.getLastUpdatedTimestamp(), interval1));
                        }
                    }
                }
            } else if (value == PCIntervalType.ACTIVITY_WAIT) {
                // Builds wait records for each duty. A duty without activities is one wait record
                // over its whole report-to-completion span. Otherwise a tail wait runs from the
                // last activity's end to the duty's completion when both are completed. Then each
                // started activity gets a wait from the previous started activity's rest end, or
                // from the duty report for the first one, up to its own start. Example: with a
                // report at 08:00, A1 from 09 to 11 with 1h rest and A2 starting at 13, the waits
                // are 08-09 and 12-13.
                for (Long dutyId : params.getOrderedDutyIds()) {
                    PilotDuty duty = params.getDutyMap().get(dutyId);

                    List<PilotActivity> activities = params.getDutyIdToActivityMap().get(dutyId);
                    if (CollectionUtils.isEmpty(activities)) {
                        ActivityWaitInterval interval1 = new ActivityWaitInterval();
                        interval1.setId(dutyId);
                        interval1.setNodeId(duty.getReportingNodeId());
                        interval1.setNodeType(duty.getReportingNodeType());
                        interval1.setNoActivity(true);
                        intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), duty.getActualReportTimestamp(), duty.getActualCompletionTimestamp(), duty.getLastUpdatedTimestamp(), interval1));
                        continue;
                    }
                    // The last element of the list is treated as the duty's final activity, so the
                    // list is expected in time order.
                    PilotActivity activity = activities.get(activities.size() - 1);
                    if (ActivityStatus.COMPLETED.equals(activity.getActivityStatus()) && PilotDutyState.COMPLETED.equals(duty.getDutyState())) {
                        if (activity.getActualCompletionTime().isBefore(duty.getActualCompletionTimestamp())) {
                            ActivityWaitInterval interval1 = new ActivityWaitInterval();
                            interval1.setId(dutyId);
                            interval1.setNodeId(activity.getEndNodeId());
                            interval1.setNodeType(activity.getEndNodeType());
                            interval1.setNoActivity(true);
                            // Only the previous side is passed, so detention for the tail wait can
                            // come only from the final activity's end node.
                            interval1.setDetentionType(getDetentionType(params, activity, null));
                            intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), activity.getActualCompletionTime(), duty.getActualCompletionTimestamp(), duty.getLastUpdatedTimestamp(), interval1));
                        }
                    }

                    prevActivity = null;
                    for (PilotActivity activity1 : activities) {
                        // Activities that have not started are skipped and do not become
                        // prevActivity, so the next wait is measured from the last started
                        // activity.
                        if (null == activity1.getActualStartTimestamp())
                            continue;
                        DateTime restEndTimestamp;
                        if (prevActivity == null) {
                            restEndTimestamp = duty.getActualReportTimestamp();
                        } else {
                            restMillis = params.getActivityRestMillis().getOrDefault(prevActivity.getId(), 0L);
                            restEndTimestamp = prevActivity.getActualCompletionTime().plus(restMillis);
                        }
                        ActivityWaitInterval interval1 = new ActivityWaitInterval();
                        interval1.setId(activity1.getId());
                        interval1.setNodeId(activity1.getStartNodeId());
                        interval1.setNodeType(activity1.getStartNodeType());
                        interval1.setNoActivity(false);
                        interval1.setDetentionType(getDetentionType(params, prevActivity, activity1));
                        intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), restEndTimestamp, activity1.getActualStartTimestamp(), activity1.getLastUpdatedTimestamp(), interval1));
                        prevActivity = activity1;
                    }
                }
            } else if (value == PCIntervalType.IN_ACTIVE) {
                // Inactive time is whatever part of the range the active list does not cover.
                List<Pair<DateTime, DateTime>> inActiveIntervals = CommonUtils.subtract(Arrays.asList(new Pair<>(params.getStartTimestamp(), params.getEndTimestamp())), params.getActiveList());
                inActiveIntervals.forEach(i -> {
                    InActiveInterval interval1 = new InActiveInterval();
                    interval1.setId(null);
                    intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), i.getKey(), i.getValue(), params.getEndTimestamp(), interval1));
                });
            } else if (value == PCIntervalType.LEAVE) {
                params.getLeaves().forEach(l -> {
                    // Leaves whose start is not before their end are ignored.
                    if (l.getStartTimestamp().isBefore(l.getEndTimestamp())) {
                        LeaveInterval interval1 = new LeaveInterval();
                        interval1.setId(l.getId());
                        interval1.setLeaveType(l.getLeaveType());
                        interval1.setLeaveReason(l.getReason());
                        intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), l.getStartTimestamp(), l.getEndTimestamp(), l.getLastUpdatedTimestamp(), interval1));
                    }
                });
            } else if (value == PCIntervalType.PENALTY) {
                // Only penalties created inside the range are used. Each record runs from its
                // duty's creation to its expected report. For NOT_REPORTED penalties it ends at
                // the penalty's creation instead. The pilot id comes from the penalty, and the
                // penalty's duty must be present in penaltyDutyMap.
                params.getPenalties().stream()
                        .filter(p -> CommonUtils.isBetween(p.getCreatedTimestamp(), params.getStartTimestamp(), params.getEndTimestamp()))
                        .forEach(p -> {
                            PilotDuty duty = params.getPenaltyDutyMap().get(p.getPilotDutyId());
                            DateTime startTimestamp = duty.getCreatedTimestamp();
                            DateTime endTimestamp = duty.getExpectedReportTimestamp();
                            if (PenaltyType.NOT_REPORTED.equals(p.getType())) {
                                endTimestamp = p.getCreatedTimestamp();
                            }
                            PenaltyInterval interval1 = new PenaltyInterval();
                            interval1.setId(p.getId());
                            interval1.setPenaltyType(p.getType());
                            intervals.add(RunnerUtils.buildRawInterval(value,
                                    p.getPilotId(),
                                    startTimestamp,
                                    endTimestamp,
                                    p.getLastUpdatedTimestamp(),
                                    interval1));
                        });
            } else if (value == PCIntervalType.HOME_NODE || value == PCIntervalType.ON_BOARDING_TYPE || value == PCIntervalType.ACTIVE) {
                // Tag types build records that cover the whole range. Pieces not covered by known
                // pairs get the defaults: the default node, the default onboarding type, or active
                // false. Known pairs get their mapped value, or active true.
                List<Pair<DateTime, DateTime>> orderedPairs;
                if (value == PCIntervalType.HOME_NODE) {
                    orderedPairs = new ArrayList<>(params.getHomeNodeIdMap().keySet());
                } else if (value == PCIntervalType.ON_BOARDING_TYPE) {
                    orderedPairs = new ArrayList<>(params.getOnBoardingTypeMap().keySet());
                } else {
                    orderedPairs = params.getActiveList();
                }
                // For ACTIVE, orderedPairs is the Params active list itself, so this sort reorders
                // that list in place.
                orderedPairs.sort(Comparator.comparing(Pair::getKey));
                List<Pair<DateTime, DateTime>> remainingIntervals = CommonUtils.subtract(Collections.singletonList(Pair.of(params.getStartTimestamp(), params.getEndTimestamp())), orderedPairs);
                for (Pair<DateTime, DateTime> pair : remainingIntervals) {
                    // Every tag context sets all three tag fields and leaves the ones that do not
                    // belong to its type null.
                    AbstractInterval interval1 = getTagInterval(value);
                    interval1.setHomeNodeId(value == PCIntervalType.HOME_NODE ? params.getDefaultNodeId() : null);
                    interval1.setOnBoardingType(value == PCIntervalType.ON_BOARDING_TYPE ? params.getDefaultOnBoardingType() : null);
                    interval1.setActive(value == PCIntervalType.ACTIVE ? false : null);
                    intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), pair.getKey(), pair.getValue(), params.getEndTimestamp(), interval1));
                }
                for (Pair<DateTime, DateTime> pair : orderedPairs) {
                    AbstractInterval interval1 = RunnerUtils.getTagInterval(value);
                    interval1.setHomeNodeId(value == PCIntervalType.HOME_NODE ? params.getHomeNodeIdMap().get(pair) : null);
                    interval1.setActive(value == PCIntervalType.ACTIVE ? true : null);
                    interval1.setOnBoardingType(value == PCIntervalType.ON_BOARDING_TYPE ? params.getOnBoardingTypeMap().get(pair) : null);
                    intervals.add(RunnerUtils.buildRawInterval(value, params.getPilot().getId(), pair.getKey(), pair.getValue(), params.getEndTimestamp(), interval1));
                }
            }
        }
        return intervals;
    }

    /**
     * Looks first at the previous activity's end at a client warehouse. If that activity's
     * highest-sequence plan is also at a client warehouse and has a tracking id present in the
     * detention map, that detention is returned. Otherwise it checks the next activity's
     * lowest-sequence plan at its starting client warehouse the same way. The previous side wins
     * when both match, and the result is null when neither does.
     */
    private static DetentionType getDetentionType(Params params,
                                                  PilotActivity prevActivity,
                                                  PilotActivity nextActivity) {
        List<PilotActivityPlan> plans;
        if (null != prevActivity && NodeType.CLIENT_WAREHOUSE.equals(prevActivity.getEndNodeType())) {
            // The plan map is looked up with the activity object itself as the key, and a missing
            // entry is treated as having no plans.
            plans = params.getPlanMap().getOrDefault(prevActivity, new ArrayList<>());
            PilotActivityPlan lastPlan = plans.stream()
                    .max(Comparator.comparing(PilotActivityPlan::getNodeSequence))
                    .orElse(null);
            if (null != lastPlan
                    && null != lastPlan.getVehicleNodeTrackingId()
                    && NodeType.CLIENT_WAREHOUSE.equals(lastPlan.getNodeType())
                    && params.getDetentionMap().containsKey(lastPlan.getVehicleNodeTrackingId())) {
                return params.getDetentionMap().get(lastPlan.getVehicleNodeTrackingId());
            }
        }
        if (null != nextActivity && NodeType.CLIENT_WAREHOUSE.equals(nextActivity.getStartNodeType())) {
            plans = params.getPlanMap().getOrDefault(nextActivity, new ArrayList<>());
            PilotActivityPlan firstPlan = plans.stream()
                    .min(Comparator.comparing(PilotActivityPlan::getNodeSequence))
                    .orElse(null);
            if (null != firstPlan
                    && null != firstPlan.getVehicleNodeTrackingId()
                    && NodeType.CLIENT_WAREHOUSE.equals(firstPlan.getNodeType())
                    && params.getDetentionMap().containsKey(firstPlan.getVehicleNodeTrackingId())) {
                return params.getDetentionMap().get(firstPlan.getVehicleNodeTrackingId());
            }
        }
        return null;
    }

    /**
     * The role is taken from the first plan only, matched by enum name, so Enum.valueOf throws
     * IllegalArgumentException if ExtendedPilotRole has no constant with that name. A DRY_RUN plan
     * without a vehicle tracking id becomes DRY_RUN_WO_V. An empty or null list gives null.
     */
    public static ExtendedPilotRole getPilotRole(List<PilotActivityPlan> plans) {
        ExtendedPilotRole role = null;
        if (!CollectionUtils.isEmpty(plans)) {
            PilotActivityPlan plan = plans.get(0);
            role = ExtendedPilotRole.valueOf(plan.getPilotRole().name());
            if (ExtendedPilotRole.DRY_RUN.equals(role) && null == plan.getVehicleNodeTrackingId()) {
                role = ExtendedPilotRole.DRY_RUN_WO_V;
            }
        }
        return role;
    }

    private static DateTime getFirstPenaltyTimestampBetween(Params params, DateTime startTimestamp,
                                                            DateTime endTimestamp) {
        // Each penalty's time is its duty's creation when the duty is in penaltyDutyMap, and
        // otherwise the penalty's own creation. The earliest time inside the range is returned, or
        // null if none is.
        return params.getPenalties()
                .stream().map(p -> {
                    PilotDuty duty = params.getPenaltyDutyMap().get(p.getPilotDutyId());
                    return null != duty ? duty.getCreatedTimestamp() : p.getCreatedTimestamp();
                })
                .filter(t -> CommonUtils.isBetweenUnBounded(t, startTimestamp, endTimestamp))
                .min(DateTime::compareTo).orElse(null);
    }

    static PCIntervalRaw buildRawInterval(PCIntervalType type,
                                          Long pilotId,
                                          DateTime startTimestamp,
                                          DateTime endTimestamp,
                                          DateTime timestamp,
                                          AbstractInterval interval) {
        // The id is not set here. The timestamp becomes nonDirtyTimestamp and is usually the
        // source record's last-updated time or the range end.
        return PCIntervalRaw.builder()
                .intervalType(type)
                .startTimestamp(startTimestamp)
                .endTimestamp(endTimestamp)
                .pilotId(pilotId)
                .context(interval)
                .nonDirtyTimestamp(timestamp)
                .build();
    }

    private static double getTotalDistance(List<PilotActivityPlan> plans, Params params) {
        // Each plan's mapped value is added only when a later plan follows it, so the last plan's
        // value never counts. Example: plans with 5, 7 and 9 give 12. Plans missing from the map
        // add 0. Because the sum is a whole number, the rounding leaves it unchanged.
        Long distance = 0L;
        PilotActivityPlan prevPlan = null;
        for (PilotActivityPlan plan : plans) {
            if (null != prevPlan) {
                distance = distance + params.getActivityPlanIdToDistanceInMMap()
                        .getOrDefault(prevPlan.getId(), 0L);
            }
            prevPlan = plan;
        }
        return Math.round(distance * 100.0) / 100.0;
    }

    static void validate(DateTime startTimestamp, DateTime endTimestamp) {
        // Both bounds, seen in the ChronosConstants.IST zone, must equal that day's start. For
        // example, 00:00 passes and 00:30 throws IllegalArgumentException.
        if (!startTimestamp.withZone(ChronosConstants.IST).equals(startTimestamp.withZone(ChronosConstants.IST).withTimeAtStartOfDay()) ||
                !endTimestamp.withZone(ChronosConstants.IST).equals(endTimestamp.withZone(ChronosConstants.IST).withTimeAtStartOfDay())) {
            throw new IllegalArgumentException("dates are required to be at start of day");
        }
        // The end may equal the current instant but must not be after it.
        if (endTimestamp.isAfter(DateTime.now())) {
            throw new IllegalArgumentException("Range is incorrect endTimestamp : " + endTimestamp + " is after current time");
        }
    }

    static List<PCIntervalRaw> updateTagInfoAndSplit(List<PCIntervalRaw> pcIntervals) {
        // Tag records are grouped by type, and each group is sorted by start time.
        Map<PCIntervalType, List<PCIntervalRaw>> rawMap = pcIntervals.stream()
                .filter(intervalRaw -> intervalRaw.getIntervalType().isTagInterval())
                .collect(Collectors.groupingBy(PCIntervalRaw::getIntervalType,
                        CommonUtils.toSortedArrayList(Comparator.comparing(PCIntervalRaw::getStartTimestamp))));
        for (PCIntervalType value : PCIntervalType.values()) {
            // A tag type with one record has no interior boundary, so its list is not used for
            // splitting. Going through values() fixes the split order to enum order.
            if (value.isTagInterval() && rawMap.containsKey(value) && rawMap.get(value).size() > 1) {
                // The first record's start is not a split point; only later records' starts are,
                // so each non-tag piece lies under at most one record of that type.
                pcIntervals = splitIntervals(pcIntervals, rawMap.get(value).subList(1, rawMap.get(value).size()));
            }
        }
        // Every record, including tag records, gets the value of each overlapping tag. If several
        // tags of one type overlap, the last in start order wins because each one overwrites the
        // value. Each record's context must be non-null here.
        for (PCIntervalRaw interval : pcIntervals) {
            for (Map.Entry<PCIntervalType, List<PCIntervalRaw>> entry : rawMap.entrySet()) {
                PCIntervalType type = entry.getKey();
                for (PCIntervalRaw taggedInterval : entry.getValue()) {
                    if (CommonUtils.isOverlapping(taggedInterval.getStartTimestamp(), taggedInterval.getEndTimestamp(), interval.getStartTimestamp(), interval.getEndTimestamp())) {
                        if (PCIntervalType.HOME_NODE == type) {
                            interval.getContext().setHomeNodeId(taggedInterval.getContext().getHomeNodeId());
                        } else if (PCIntervalType.ON_BOARDING_TYPE == type) {
                            interval.getContext().setOnBoardingType(taggedInterval.getContext().getOnBoardingType());
                        } else if (PCIntervalType.ACTIVE == type) {
                            interval.getContext().setActive(taggedInterval.getContext().getActive());
                        }
                    }
                }
            }
        }
        // Tag records are dropped after their values have been copied, and the rest are returned
        // sorted by start time.
        return pcIntervals.stream()
                .filter(i -> !i.getIntervalType().isTagInterval())
                .sorted(Comparator.comparing(PCIntervalRaw::getStartTimestamp))
                .collect(Collectors.toList());
    }

    private static AbstractInterval getTagInterval(PCIntervalType type) {
        // Only the three tag types reach this switch from generateIntervals. The default anonymous
        // context reports UNKNOWN as its type.
        switch (type) {
            case HOME_NODE:
                return new HomeNodeInterval();
            case ON_BOARDING_TYPE:
                return new OnBoardingInterval();
            case ACTIVE:
                return new ActiveInterval();
            default:
                return new AbstractInterval() {
                    @Override
                    public PCIntervalType getIntervalType() {
                        return PCIntervalType.UNKNOWN;
                    }
                };
        }
    }
}
