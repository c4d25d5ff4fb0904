/*
 * Computes per-hub historical counts of pilots on duty for each weekday and uses them to derive a
 * leave-unavailability cap percentage. generate() takes all active real hubs, fixes one timestamp
 * and processes each hub's window in parallel. generatePerWeek counts distinct pilots on duty per
 * date under the TRIP type. The private generate(start, end, node) sums those counts per weekday
 * and attaches the per-date breakdown as JSON. getUnavailabilityCap then reads the newest stat for
 * a weekday, compares last week's count with the window's weekly mean, and adds a step to the
 * minimum percentage, capped at the maximum.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.enums.ChangeoverStatType;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotChangeoverHistoricalStat;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotChangeoverHistoricalStatRepository;
import com.dortavik.prime.tracking.pilot.common.service.ChangeoverHistoricalStatService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Weeks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ChangeoverHistoricalStatServiceImpl implements ChangeoverHistoricalStatService {

  private static final Logger log =
      LoggerFactory.getLogger(ChangeoverHistoricalStatServiceImpl.class);

  @Autowired private PilotChangeoverHistoricalStatRepository statRepository;

  @Autowired private HubService hubService;

  @Autowired private DutyService dutyService;

  @Autowired private ObjectMapper objectMapper;

  @Autowired private UserService userService;

  /**
   * Returns the newest stat for the node, type and Joda weekday (1 = Monday to 7 = Sunday);
   * getUnavailabilityCap treats a null result as having no history.
   */
  @Override
  public PilotChangeoverHistoricalStat getStat(
      NodeDto nodeDto, ChangeoverStatType type, int dayOfWeek) {
    return statRepository.findTopByNodeAndTypeAndDayOfWeekOrderByCreatedTimestampDesc(
        nodeDto, type, dayOfWeek);
  }

  @Override
  public void generate() {
    List<NodeDto> nodeDtos =
        hubService.getAllActiveRealHubs().stream()
            .map(hub -> hub.getNodeDto())
            .collect(Collectors.toList());
    log.info("nodes involved {}", nodeDtos);
    // One timestamp is taken before the parallel run so that every hub is computed over the same
    // date window.
    DateTime executionTimestamp = DateTime.now().withZone(ChronosConstants.IST);
    // generate all in parallel
    nodeDtos.parallelStream().forEach(nodeDto -> generate(nodeDto, executionTimestamp));
  }

  @Override
  public void generate(NodeDto nodeDto) {
    DateTime executionTimestamp = DateTime.now().withZone(ChronosConstants.IST);
    generate(nodeDto, executionTimestamp);
  }

  private void generate(NodeDto nodeDto, DateTime executionTimestamp) {
    // The window spans (N + 1) * 7 - 5 days back to 3 days back, which is 7N - 1 days apart and so
    // passes the whole-week check; for example, with N = 4 it runs from 30 days ago to 3 days ago,
    // which is 28 dates or 4 weeks.
    LocalDate startDate =
        executionTimestamp
            .minusDays(
                (LeaveConstants.HISTORICAL_STAT_WEEK_COUNT.integerValue() + 1) * 7 - 5)
            .toLocalDate();
    LocalDate endDate = executionTimestamp.minusDays(3).toLocalDate();
    log.info("{} generating historical  for startDate {} endDate {} time {}",
        nodeDto.getKey(), startDate, endDate, executionTimestamp);
    List<PilotChangeoverHistoricalStat> stats = generate(startDate, endDate, nodeDto);
    // Each run saves a fresh batch, and getStat reads back only the one with the latest created
    // timestamp.
    statRepository.saveAll(stats);
    log.info("{} created {} stats", nodeDto.getKey(), stats.size());
  }

  /**
   * generates the stat to get data from start date to end date for given hub and types. Also stores
   * the metadata into stats.
   */
  private List<PilotChangeoverHistoricalStat> generate(
      LocalDate startDate, LocalDate endDate, NodeDto nodeDto) {

    // TODO: fallback during trip and others
    // check if the LocalDate coverage provides complete weekly block. Remove this check if weekly
    // specific requirement goes away
    // WARNING: Hard check. executionTimestamp in service.generate should align with this check
    if (Days.daysBetween(startDate, endDate).getDays() % 7 != 6) {
      // Any window that is not a whole number of weeks yields no stats, so nothing is saved for
      // that node.
      log.error(
          "startDate endDate doesn't provide complete week block. StartDate {} endDate {}",
          startDate,
          endDate);
      return new ArrayList<>();
    }

    Map<Integer, Map<ChangeoverStatType, PilotChangeoverHistoricalStat>> stats = new HashMap<>();
    // Keyed by date, then by stat type, holding the count of distinct pilots for that date.
    Map<LocalDate, Map<ChangeoverStatType, Long>> metadata = new HashMap<>();

    // date calculation
    for (LocalDate currentDate = startDate;
        !currentDate.isAfter(endDate);
        currentDate = currentDate.plusWeeks(1)) {
      log.info("generating for currentDate {}", currentDate);
      // Each call only returns dates inside its own seven-day block, so putAll never overwrites a
      // date from an earlier week.
      metadata.putAll(generatePerWeek(currentDate, nodeDto));
    }
    // Dates are grouped by weekday, and their counts are summed per type; with 4 weeks, every
    // Monday stat adds up the four Monday counts.
    metadata.entrySet().stream()
        .collect(Collectors.groupingBy(e -> e.getKey().getDayOfWeek()))
        .forEach(
            (dayOfWeek, e) -> {
              stats.put(dayOfWeek, new HashMap<ChangeoverStatType, PilotChangeoverHistoricalStat>());
              e.stream()
                  .map(Entry::getValue)
                  .flatMap(map -> map.entrySet().stream())
                  .collect(Collectors.toMap(Entry::getKey, Entry::getValue, (t1, t2) -> t1 + t2))
                  .forEach(
                      (changeoverStatType, count) -> {
                        log.info(
                            "Creating stat dayOfWeek {} type {} count {}",
                            dayOfWeek,
                            changeoverStatType,
                            count);
                        stats
                            .get(dayOfWeek)
                            .put(
                                changeoverStatType,
                                PilotChangeoverHistoricalStat.builder()
                                    .startDate(startDate)
                                    .endDate(endDate)
                                    .type(changeoverStatType)
                                    .count(count)
                                    .node(nodeDto)
                                    .dayOfWeek(dayOfWeek)
                                    .build());
                      });
            });
    // Weekdays with no counted duty in any week produce no stat, so getStat returns null for them.
    List<PilotChangeoverHistoricalStat> statList = new LinkedList<>();
    for (Integer dayOfWeek : stats.keySet()) {
      for (ChangeoverStatType type : stats.get(dayOfWeek).keySet()) {
        log.info("dayOfWeek {} type {} stats {}", dayOfWeek, type, stats.get(dayOfWeek).get(type));
        PilotChangeoverHistoricalStat stat = stats.get(dayOfWeek).get(type);
        // TODO: add 'absent' in metadata for fallbacks
        try {
          // The per-date counts behind this stat, limited to its weekday and type, are stored as
          // JSON so that getUnavailabilityCap can look up a single week.
          Map<LocalDate, Long> subMetadata =
              metadata.entrySet().stream()
                  .filter(e -> e.getKey().getDayOfWeek() == dayOfWeek && e.getValue().containsKey(type))
                  .collect(Collectors.toMap(Entry::getKey, e -> e.getValue().get(type)));
          try {
            stat.setMetadata(objectMapper.writeValueAsString(subMetadata));
          } catch (JsonProcessingException e) {
            log.error("Failed to serialize subMetadata {}", subMetadata);
          }
        } catch (Exception ex) {
          log.error("isssue");
        }
        // The stat is added even if building or serializing its metadata failed, in which case it
        // carries no metadata.
        statList.add(stat);
      }
    }

    return statList;
  }

  /**
   * Generates weekly map for minimum one day in a week. The min one day is the starting day passed
   *
   * @return Map<LocalDate, Map<ChangeoverStatType, Long>> Map of ChangeoverStatTypes <--> Count for
   *     each day in a week
   */
  private Map<LocalDate, Map<ChangeoverStatType, Long>> generatePerWeek(
      LocalDate startDate, NodeDto nodeDto) {

    // The block covers seven local days in IST, from the start of startDate to one millisecond
    // before the same time a week later.
    DateTime startOfDay = startDate.toDateTimeAtStartOfDay(ChronosConstants.IST);
    // get up to the end of the week
    DateTime endOfDay = startOfDay.plusWeeks(1).minus(1);

    Hub hub = hubService.findByHubId(nodeDto.getNodeId());
    List<User> users = userService.findAllByRoleAndHomePs(UserRole.PILOT.getValue(), hub.getCode());
    // A hub with no home pilots contributes no dates at all.
    if (CollectionUtils.isEmpty(users)) {
      return new HashMap<>();
    }
    List<Long> pilotIds = users.stream().map(User::getId).collect(Collectors.toList());
    List<PilotDuty> duties =
        dutyService.getByPilotsOnDutyBetweenAndReportingNode(nodeDto, pilotIds, startOfDay, endOfDay);

    Map<LocalDate, Map<ChangeoverStatType, Long>> resultMap = new HashMap<>();

    Map<LocalDate, Set<Long>> selectedMap = new HashMap<>();

    // A duty counts on every IST date from its actual report date to its completion date, so one
    // running from 22:00 on Monday to 06:00 on Tuesday adds the pilot to both days.
    for (PilotDuty duty : duties) {
      LocalDate dutyStartDate =
          duty.getActualReportTimestamp().withZone(ChronosConstants.IST).toLocalDate();
      LocalDate dutyEndDate =
          duty.getActualCompletionTimestamp().withZone(ChronosConstants.IST).toLocalDate();
      for (LocalDate date = dutyStartDate;
          !date.isAfter(dutyEndDate); // iterate such that date = Start Date to End Date
          date = date.plusDays(1)) {
        // duty is outside the chosen date range
        if (date.isBefore(startDate) || date.isAfter(endOfDay.toLocalDate())) {
          continue;
        }
        // avoid duplication
        selectedMap.putIfAbsent(date, new HashSet<Long>());
        // The per-date set means a pilot with several duties on one date is counted only once for
        // that date.
        if (!selectedMap.get(date).contains(duty.getPilotId())) {
          selectedMap.get(date).add(duty.getPilotId());
          resultMap.putIfAbsent(date, new HashMap<>());
          // store count
          ChangeoverStatType type = ChangeoverStatType.TRIP; // hardcoded
          Long count = resultMap.get(date).getOrDefault(type, 0L);
          resultMap.get(date).put(type, ++count);
        }
      }
    }
    return resultMap;
  }

  @Override
  public double getUnavailabilityCap(NodeDto nodeDto, LocalDate localDate) {
    Double minPercentage;
    Double maxPercentage;
    // Hubs in the configured set use their own minimum and maximum percentages, while all other
    // hubs use the default pair.
    if (!((HashSet) LeaveConstants.LEAVE_UNAVAILABILITY_HUBS.value()).contains(nodeDto.getNodeId())) {
      minPercentage = LeaveConstants.MINIMUM_UNAVAILABILITY_IN_PERCENTAGE.doubleValue();
      maxPercentage = LeaveConstants.MAX_UNAVAILABILITY_IN_PERCENTAGE.doubleValue();
    } else {
      minPercentage = LeaveConstants.MINIMUM_UNAVAILABILITY_IN_PERCENTAGE_HUBS.doubleValue();
      maxPercentage = LeaveConstants.MAX_UNAVAILABILITY_IN_PERCENTAGE_FOR_HUBS.doubleValue();
    }
    PilotChangeoverHistoricalStat stat =
        getStat(nodeDto, ChangeoverStatType.TRIP, localDate.getDayOfWeek());

    double cap;
    if (null != stat) {
      JavaType longType = objectMapper.getTypeFactory().constructType(Long.class);
      JavaType localDateType = objectMapper.getTypeFactory().constructType(LocalDate.class);
      JavaType mapType = objectMapper.getTypeFactory().constructMapType(Map.class, localDateType, longType);
      Map<LocalDate, Long> metadata = new HashMap<>();
      // If parsing fails, metadata stays empty, so lastWeekCount is null and the cap falls back to
      // the minimum.
      try {
        metadata = objectMapper.readValue(stat.getMetadata(), mapType);
      } catch (IOException e) {
        log.error("Failed to fetch metadata for stat {}", stat.getMetadata());
      }
      // The mean is the weekly average for this weekday; for example, a count of 40 over a 28-day
      // window gives 4 weeks and a mean of 10.
      double mean =
          (double) stat.getCount()
              / Weeks.weeksBetween(stat.getStartDate(), stat.getEndDate().plusDays(1)).getWeeks();
      // Only the same weekday one week earlier is looked up, and it is found only if that date
      // lies inside the stat's window.
      Long lastWeekCount = metadata.get(localDate.minusWeeks(1));

      if (null != lastWeekCount) {
        // The deviation is relative to the mean: with a mean of 10, a count of 12 gives 0.2 and
        // adds 5, a count of 10 gives 0 and adds 3, and a count of 8 gives -0.2 and adds 0.
        double deviation = (lastWeekCount - mean) / mean;
        double deviationCap = 0;
        if (deviation < 0) {
          deviationCap = 0;
        } else if (deviation > 0.1) {
          deviationCap = 5;
        } else {
          deviationCap = 3;
        }
        log.info(
            "nodeDto {} localDate {} mean {} lastWeekCount {} deviation {} deviationCap {}",
            nodeDto.getKey(),
            localDate,
            mean,
            lastWeekCount,
            deviation,
            deviationCap);

        cap = minPercentage + deviationCap;
      } else {
        cap = minPercentage;
      }
    } else {
      cap = minPercentage;
    }
    // cap cannot be more than max allowed cap
    if (cap > maxPercentage) {
      cap = maxPercentage;
    }
    return cap;
  }
}
