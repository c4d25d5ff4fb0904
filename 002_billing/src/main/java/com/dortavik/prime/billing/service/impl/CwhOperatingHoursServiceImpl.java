/*
 * Keeps per-day operating hours for CWH codes, where removing a day means setting its row inactive
 * rather than deleting it. createOperatingHours treats the input as the full weekly schedule for
 * each code and reconciles it with the stored rows. updateOperatingHours applies explicit upsert
 * and delete lists for one code and leaves other days alone. Both methods collect the changed
 * entities in a list and persist them with a single saveAll at the end, and the read methods only
 * see active rows.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.prime.billing.dto.CwhOperatingHourList;
import com.dortavik.prime.billing.dto.CwhOperatingHoursDto;
import com.dortavik.prime.billing.entity.mysql.CwhOperatingHours;
import com.dortavik.prime.billing.enums.DayOfTheWeek;
import com.dortavik.prime.billing.repository.mysql.CwhOperatingHoursRepository;
import com.dortavik.prime.billing.service.CwhOperatingHoursService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class CwhOperatingHoursServiceImpl implements CwhOperatingHoursService {

  private static final Logger log = LoggerFactory.getLogger(CwhOperatingHoursServiceImpl.class);


  @Autowired
  private CwhOperatingHoursRepository operatingHoursRepository;


  /**
   * The transaction makes the whole batch succeed or fail together; codes absent from the input
   * map are never read or changed.
   */
  @Override
  @Transactional
  public void createOperatingHours(
      MultiValueMap<String, CwhOperatingHoursDto> dtoCwhMap) {
    List<String> cwhCodes = dtoCwhMap.keySet().stream().collect(Collectors.toList());
    List<CwhOperatingHours> savedOperatingHours = operatingHoursRepository
        .findByCwhCodeInAndIsActiveIsTrue(cwhCodes);

    MultiValueMap<String, CwhOperatingHours> savedCwhMap = new LinkedMultiValueMap<>();
    savedOperatingHours.forEach(oH -> savedCwhMap.add(oH.getCwhCode(), oH));
    List<CwhOperatingHours> toUpdate = new ArrayList<>();

    // Per code, a day present in both the input and the stored rows is rewritten only when its
    // start or end time differs, a day only in the input is inserted, and a day only in storage is
    // deactivated. Example: stored MON 09-17 and TUE 09-17 with input MON 09-18 and WED 10-16 give
    // an update for MON, a deactivated TUE and a new WED.
    cwhCodes.forEach(cwhCode -> {
      List<CwhOperatingHoursDto> dtos = dtoCwhMap.get(cwhCode);
      if (savedCwhMap.containsKey(cwhCode)) {
        List<CwhOperatingHours> savedHours = savedCwhMap.get(cwhCode);
        // Collectors.toMap throws IllegalStateException if two entries share a day, on either the
        // input side or the stored side.
        Map<DayOfTheWeek, CwhOperatingHoursDto> dtoDayMap = dtos.stream()
            .collect(Collectors.toMap(CwhOperatingHoursDto::getDay, Function.identity()));
        Map<DayOfTheWeek, CwhOperatingHours> savedDayMap = savedHours.stream()
            .collect(Collectors.toMap(CwhOperatingHours::getDay, Function.identity()));

        for (DayOfTheWeek day : DayOfTheWeek.values()) {
          if (dtoDayMap.containsKey(day) || savedDayMap.containsKey(day)) {
            if (dtoDayMap.containsKey(day) && savedDayMap.containsKey(day)) {
              CwhOperatingHoursDto dayDto = dtoDayMap.get(day);
              CwhOperatingHours savedDay = savedDayMap.get(day);
              if (!(dayDto.getStartTime().equals(savedDay.getStartTime())
                  && dayDto.getEndTime().equals(savedDay.getEndTime()))) {
                toUpdate.add(CwhOperatingHours.create(savedDay, dayDto));
              }
            } else {
              if (dtoDayMap.containsKey(day)) {
                toUpdate.add(CwhOperatingHours.create(cwhCode, dtoDayMap.get(day)));
              } else {
                CwhOperatingHours savedDay = savedDayMap.get(day);
                savedDay.setIsActive(false);
                toUpdate.add(savedDay);
              }
            }
          }
        }
      } else {
        // The code has no active rows yet, so every supplied day becomes a new row.
        toUpdate.addAll(CwhOperatingHours.create(cwhCode, dtos));
      }
    });
    operatingHoursRepository.saveAll(toUpdate);
  }

  /**
   * REQUIRES_NEW suspends any caller transaction and runs this read in a separate one.
   */
  @Override
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public List<CwhOperatingHours> getReadOnlyByCwhCode(String cwhCode) {
    return operatingHoursRepository.findByCwhCodeAndIsActiveIsTrue(cwhCode);
  }

  @Override
  public List<String> getDistinctCwhCodesPresent(Set<String> cwhCodes) {
    return operatingHoursRepository
        .findDistinctCwhCodeByCwhCodeInAndIsActiveIsTrue(cwhCodes);
  }

  /**
   * Unlike createOperatingHours, days named in neither list keep their rows unchanged. A day in
   * both lists is upserted rather than deleted, and a delete for a day with no active row is
   * ignored.
   */
  @Override
  public void updateOperatingHours(CwhOperatingHourList cwhOperatingHourList) {
    String cwhCode = cwhOperatingHourList.getCwhCode();
    Map<DayOfTheWeek, CwhOperatingHours> entriesExisting = operatingHoursRepository
        .findByCwhCodeAndIsActiveIsTrue(cwhCode).stream()
        .collect(Collectors.toMap(CwhOperatingHours::getDay, Function.identity()));
    List<CwhOperatingHours> updatedHours = new ArrayList<>();
    Map<DayOfTheWeek, CwhOperatingHoursDto> entriesToUpsert = cwhOperatingHourList
        .getOperatingHoursToUpsert()
        .stream().collect(Collectors.toMap(CwhOperatingHoursDto::getDay, Function.identity()));
    Map<DayOfTheWeek, CwhOperatingHoursDto> entriesToDelete = cwhOperatingHourList
        .getOperatingHoursToDelete()
        .stream().collect(Collectors.toMap(CwhOperatingHoursDto::getDay, Function.identity()));

    for (DayOfTheWeek day : DayOfTheWeek.values()) {
      // For Update
      if (entriesExisting.containsKey(day)) {
        CwhOperatingHours existing = entriesExisting.get(day);

        // update existing
        if (entriesToUpsert.containsKey(day)) {
          CwhOperatingHoursDto entryToUpdate = entriesToUpsert.get(day);
          existing.setStartTime(entryToUpdate.getStartTime());
          existing.setEndTime(entryToUpdate.getEndTime());
          updatedHours.add(existing);
        }

        // make existing inactive
        else if (entriesToDelete.containsKey(day)) {
          existing.setIsActive(false);
          updatedHours.add(existing);
        }
      }

      // For Insert
      else if (entriesToUpsert.containsKey(day)) {
        CwhOperatingHoursDto entryToInsert = entriesToUpsert.get(day);
        // New rows get only the code, day and times from the builder; every other field keeps the
        // builder's default.
        CwhOperatingHours newEntry = CwhOperatingHours.builder()
            .cwhCode(cwhCode)
            .day(day)
            .startTime(entryToInsert.getStartTime())
            .endTime(entryToInsert.getEndTime()).build();

        updatedHours.add(newEntry);
      }
    }
    operatingHoursRepository.saveAll(updatedHours);
  }
}
