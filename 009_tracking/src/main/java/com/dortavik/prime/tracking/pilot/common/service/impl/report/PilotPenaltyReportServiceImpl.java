/*
 * Builds a rest-versus-penalty time report for NOT_CONFIRMED penalties created in a window.
 * Penalties are reduced to one per pilot duty and grouped by pilot. Each pilot's COMPLETED or
 * IN_PROGRESS duties, in id order, define slots between consecutive duties, and a penalty falls
 * into the slot whose duty ids bracket its own duty id. For each slot holding penalties, the gap
 * from the earlier duty's completion to the next duty's report time (or to the last penalty) is
 * split into a fixed 10-hour rest period and 12-hour blocks. A block counts as penalty time if a
 * penalty was created in it, and one row is emitted per such slot when the pilot's user is known.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.report;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportDto;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.EmailService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.report.PilotPenaltyReportService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.envers.tools.Pair;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPenaltyReportServiceImpl implements PilotPenaltyReportService {

    @Autowired
    PilotPenaltyService pilotPenaltyService;

    @Autowired
    DutyService dutyService;

    @Autowired
    UserService userService;

    @Autowired
    EmailService emailService;

    /**
     * startTime and endTime only select which penalties are considered; duties are fetched for
     * those pilots regardless of when the duties ran.
     */
    @Override
    public List<PenaltyReportDto> getPenaltyReportForDuration(Long startTime, Long endTime) {
        //get all active NOT_CONFIRMED penalties created in the given range
        List<PilotPenalty> allPenaltyList = pilotPenaltyService.getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenAndIsActiveIsTrue(
                startTime, endTime, PenaltyType.NOT_CONFIRMED);

        //filter the penalty as one penalty per pilotDuty
        allPenaltyList.sort(Comparator.comparing(x -> x.getId()));
        // Sorting by id first means the lowest-id penalty wins for each duty: penalties 7 and 4 on
        // duty 3 plus 9 on duty 5 become 4 and 9. The List.contains check makes this quadratic in
        // the penalty count.
        List<Long> pilotPenaltyDutyIds = new ArrayList<>();
        List<PilotPenalty> penaltyList = new ArrayList<>();
        for(PilotPenalty penalty: allPenaltyList) {
            if(!pilotPenaltyDutyIds.contains(penalty.getPilotDutyId())) {
                penaltyList.add(penalty);
                pilotPenaltyDutyIds.add(penalty.getPilotDutyId());
            }
        }

        //a) get all pilot id and there penaltyList
        Map<Long, List<PilotPenalty>> pilotIdPenaltyListMap =
                penaltyList.stream().collect(Collectors.groupingBy(x -> x.getPilotId()));

        //b) get (start, end) time of duty with pilotId
        // c) (startTime, endTime) - In this range segregate the penalties and
        // split the time into rest and penalty slots

        // pilotIds whose penalties will be analyzed
        List<Long> penaltyPilotids = new ArrayList<>(pilotIdPenaltyListMap.keySet());
        // Users are loaded regardless of active status, so penalties of deactivated pilots still
        // get a name; the map is only consulted when a row is emitted.
        Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();

        //get all pilotDuties for these pilot ids
        List<PilotDuty> pilotActiveDuties = dutyService.getPilotDutiesByPilotIdInAndStatusIn(
                penaltyPilotids, Arrays.asList(PilotDutyState.COMPLETED.name(), PilotDutyState.IN_PROGRESS.name()));

        //dutyIdDutyMap
        Map<Long, PilotDuty> dutyIdDutyMap = pilotActiveDuties.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

        //duties in id order so consecutive duties form the slots
        pilotActiveDuties.sort(Comparator.comparing(x -> x.getId()));

        //group by pilotIdDutyListMap
        Map<Long, List<PilotDuty>> pilotIdDutyListMap =
                pilotActiveDuties.stream().collect(Collectors.groupingBy(x -> x.getPilotId()));

        //Result DTO
        List<PenaltyReportDto> penaltyReportList = new ArrayList<>();

        //For all pilots
        for(Map.Entry<Long, List<PilotDuty>> entry: pilotIdDutyListMap.entrySet()) {
            // groupingBy keeps encounter order, so after the id sort each pilot's duty list
            // ascends by id; pilots with penalties but no such duties never reach this loop and
            // get no rows.
            Long pilotId = entry.getKey(); List<PilotDuty> duties = entry.getValue();

            // Keys are slot strings such as "10-14"; slotCurrNextDutyId maps each key to its
            // (current, next) duty ids, with a null next for the last duty.
            Map<String, List<PilotPenalty>> slotToPenaltyIdListMap = new HashMap<>();
            Map<String, Pair<Long, Long>> slotCurrNextDutyId = new HashMap<>();

            //filling slots and intervals
            String slot = null;
            // For duties 10, 14 and 20 this produces slots "10-14", "14-20" and "20-", where the
            // last slot is open-ended.
            for(int i=0; i<duties.size(); i++) {
                PilotDuty currDuty = duties.get(i);
                PilotDuty nextDuty = null;
                slot = currDuty.getId().toString() + "-";

                if(i+1 < duties.size()) {
                    nextDuty = duties.get(i+1);
                    slot += nextDuty.getId().toString();
                }

                slotCurrNextDutyId.put(slot, new Pair<>(currDuty.getId(), nextDuty == null ? null : nextDuty.getId()));
            }


            for(Map.Entry<String, Pair<Long, Long>> slotEntry: slotCurrNextDutyId.entrySet()) {

                String currSlot = slotEntry.getKey();
                Pair<Long, Long> details = slotEntry.getValue();
                Long currDutyId = details.getFirst();
                Long nextDutyId = details.getSecond();

                //get all penalties for this pilotId
                List<PilotPenalty> penaltiesForPilot = pilotIdPenaltyListMap.get(pilotId);

                //save penaltyId with respective slot
                for(PilotPenalty penalty: penaltiesForPilot) {
                    // A penalty joins a closed slot only when its duty id lies strictly between
                    // the two duty ids. A penalty on duty 12 goes to "10-14", while one on duty 14
                    // itself, or on any id at or below the first duty, lands in no slot.
                    // penaltiesForPilot is never null here because every pilot came from
                    // pilotIdPenaltyListMap's keys.
                    if(currDutyId != null && nextDutyId != null && penalty.getPilotDutyId() > currDutyId &&
                            penalty.getPilotDutyId() < nextDutyId) {
                        List<PilotPenalty> tempPenalties = slotToPenaltyIdListMap.get(currSlot);
                        if(CollectionUtils.isEmpty(tempPenalties)) {
                            tempPenalties = new ArrayList<>();
                        }
                        tempPenalties.add(penalty);
                        slotToPenaltyIdListMap.put(currSlot, tempPenalties);
                    }

                    // The open-ended last slot takes every penalty whose duty id is above the last
                    // duty id; for example, a penalty on duty 25 goes to "20-".
                    if(currDutyId != null && nextDutyId == null  && penalty.getPilotDutyId() > currDutyId) {
                        List<PilotPenalty> tempPenalties = slotToPenaltyIdListMap.get(currSlot);
                        if(CollectionUtils.isEmpty(tempPenalties))
                            tempPenalties = new ArrayList<>();
                        tempPenalties.add(penalty);
                        slotToPenaltyIdListMap.put(currSlot, tempPenalties);
                    }
                }
            }

            // Slots are visited in HashMap order, so a pilot's report rows do not follow duty
            // order.
            for(Map.Entry<String, List<PilotPenalty>> entry1: slotToPenaltyIdListMap.entrySet()) {
                String slotKey = entry1.getKey(); List<PilotPenalty> penalties = entry1.getValue();

                //penalties sort for the calculation
                penalties.sort(Comparator.comparing(x -> x.getId()));

                if(CollectionUtils.isEmpty(penalties)) {
                    continue;
                }
                Pair<Long, Long> currNextDutyId = slotCurrNextDutyId.get(slotKey);

                Long prevDutyId = currNextDutyId.getFirst();
                Long nextDutyId = currNextDutyId.getSecond();

                PilotDuty prevDuty = null, nextDuty = null;
                if(prevDutyId != null) {
                    prevDuty = dutyIdDutyMap.get(prevDutyId);
                }

                if(nextDutyId != null) {
                    nextDuty = dutyIdDutyMap.get(nextDutyId);
                }

                //totalRestTime, totalPenaltyTime
                Long totalRestTime = 0L, totalPenaltyTime = 0L;

                // A slot whose earlier duty lacks an actual completion timestamp produces no row
                // at all.
                if(prevDuty != null && prevDuty.getActualCompletionTimestamp() != null) {

                    //start from the previous duty's completion time
                    Long finalStartTime = prevDuty.getActualCompletionTimestamp().getMillis();
                    DateTime nextDutyStartTime = null;

                    // Without a next duty or its actual report time, the end falls back to the
                    // creation time of the highest-id penalty, which is last after the id sort but
                    // is not necessarily the latest created.
                    if(nextDuty != null && nextDuty.getActualReportTimestamp() != null) {
                        nextDutyStartTime = nextDuty.getActualReportTimestamp();
                    }

                    //if next duty available then till next duty start time or
                    //till the last penalty's creation time
                    Long finalEndTime = nextDutyStartTime != null ? nextDutyStartTime.getMillis()
                            :penalties.get(penalties.size()-1).getCreatedTimestamp().getMillis();


                    //first 10 hours count as rest, the rest is split into 12 hour slots
                    Long intervalStart = finalStartTime;
                    // 36,000,000 ms is 10 hours and 43,200,000 ms is 12 hours; the 10 hours are
                    // always counted as rest, even when the whole gap is shorter.
                    Long intervalEnd = intervalStart + 36000000L;
                    totalRestTime += 36000000L;

                    // Integer division drops any trailing partial block, and a gap under 10 hours
                    // gives a zero or negative count, so no block is examined. Example: a 40-hour
                    // gap leaves 30 hours after the rest period, giving 2 blocks (hours 10–22 and
                    // 22–34) and ignoring the final 6. A penalty created at hour 15 then yields
                    // 12h of penalty and 22h of rest.
                    long totalSlots = (finalEndTime - intervalEnd) / 43200000L;
                    for(int i=0; i<totalSlots; i++) {
                        intervalStart = intervalEnd;
                        intervalEnd = intervalStart + 43200000L;

                        Boolean penaltyFoundForThisSlot = false;
                        for(PilotPenalty penalty: penalties) {
                            Long time = penalty.getCreatedTimestamp().getMillis();
                            // Blocks are open at the start and closed at the end, so a penalty
                            // created exactly on a boundary counts toward the earlier block, and
                            // one penalty is enough to mark the whole block.
                            if(time > intervalStart && time <= intervalEnd) {
                                totalPenaltyTime += 43200000L;
                                penaltyFoundForThisSlot = true;
                                break;
                            }
                        }
                        if(!penaltyFoundForThisSlot) {
                            totalRestTime += 43200000L;
                        }
                    }

                    // Rows are emitted only for pilots found in the user map. The reported
                    // duration is the full gap, not the sum of rest and penalty time, and the id
                    // and timestamp lists are rendered with List.toString, for example "[4, 9]".
                    if(userMap.get(pilotId) != null) {
                        User user = userMap.get(pilotId);
                        PenaltyReportDto dto = new PenaltyReportDto(user.getFirstName(), user.getEmpCode(),
                                prevDutyId, nextDutyId, finalStartTime, finalEndTime, finalEndTime - finalStartTime,
                                penalties.stream().map(x -> x.getId()).collect(Collectors.toList()).toString(),
                                penalties.stream().map(x -> x.getCreatedTimestamp()).collect(Collectors.toList()).toString(),
                                totalRestTime, totalPenaltyTime);

                        penaltyReportList.add(dto);
                    }
                }
            }
        }

        return penaltyReportList;

    }
}
