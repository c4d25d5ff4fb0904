/*
 * Stores when each pilot should next be called, as rows carrying an active flag, all read and
 * written through one repository. Setting a time reuses the pilot's most recently updated active
 * row. Clearing switches every active row off instead of deleting it. The map methods bulk-load
 * next-call or last-called timestamps for many pilots at once.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotNextCall;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotNextCallRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotNextCallService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotNextCallServiceImpl implements PilotNextCallService {

  private static final Logger log = LoggerFactory.getLogger(PilotNextCallServiceImpl.class);

  @Autowired
  private PilotNextCallRepository pilotNextCallRepository;

  @Override
  public DateTime getTopPilotNextCallTimestamp(Long pilotId) {
    // Only the latest active row by last-updated time counts; a pilot with no active row gets
    // null.
    PilotNextCall pilotNextCall = pilotNextCallRepository
        .findTopByPilotIdAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(pilotId);
    return null != pilotNextCall ? pilotNextCall.getNextCallTimestamp() : null;
  }

  @Override
  public PilotNextCall setPilotNextCallTimestamp(Long pilotId, DateTime timestamp) {
    PilotNextCall pilotNextCall = pilotNextCallRepository
        .findTopByPilotIdAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(pilotId);
    // A pilot with no active row gets a new row holding only the id. Otherwise the latest active
    // row is overwritten, and any older active rows stay as they are.
    if (null == pilotNextCall) {
      pilotNextCall = PilotNextCall.builder().pilotId(pilotId).build();
    }
    pilotNextCall.setNextCallTimestamp(timestamp);
    return pilotNextCallRepository.save(pilotNextCall);
  }


  @Override
  public Map<Long, DateTime> getPilotIdToNextCallTimestampMapBefore(List<Long> pilotIds,
      DateTime endTimestamp) {
    List<PilotNextCall> pilotNextCalls =
        pilotNextCallRepository
            .findByPilotIdInAndNextCallTimestampBeforeAndIsActiveIsTrue(pilotIds, endTimestamp);

    // Collectors.toMap throws IllegalStateException if one pilot has two matching active rows.
    return pilotNextCalls.stream().collect(Collectors
        .toMap(PilotNextCall::getPilotId, PilotNextCall::getNextCallTimestamp));
  }

  @Override
  public void clear(Long pilotId) {
    List<PilotNextCall> pilotNextCalls = pilotNextCallRepository
        .findByPilotIdAndIsActiveIsTrue(pilotId);
    // Rows stay stored with the flag turned off. With no active rows, saveAll receives an empty
    // list.
    pilotNextCalls.forEach(pn -> pn.setIsActive(false));
    pilotNextCallRepository.saveAll(pilotNextCalls);
  }

  @Override
  public Map<Long, DateTime> getPilotIdToLastCalledTimestampMap(List<Long> pilotIds) {
    Map<Long, DateTime> retVal = new HashMap<>();
    // A null or empty id list returns an empty map without querying.
    if (CollectionUtils.isEmpty(pilotIds)) {
      return retVal;
    }
    List<Object[]> latestCallList =  pilotNextCallRepository.findPilotIdToLastCalledTimestamp(pilotIds);
    if (!CollectionUtils.isEmpty(latestCallList)) {
      // Each row is read as pilot id and epoch milliseconds through toString. For example, a row
      // of 42 and 1000 maps pilot 42 to one second past the epoch. If an id repeats, its last row
      // wins.
      latestCallList.forEach(x -> retVal.put(new Long(x[0].toString()), new DateTime(Long.valueOf(x[1].toString()))));
    }
    return retVal;
  }

  @Override
  public Map<Long, DateTime> getPilotIdToNextScheduledCallTimestamp(List<Long> pilotIds) {
    // toMap throws IllegalStateException for a pilot with two active rows, and
    // NullPointerException when a next-call timestamp is null.
    return
        pilotNextCallRepository.findByPilotIdInAndIsActiveIsTrue(pilotIds)
        .stream()
        .collect(Collectors.toMap(x -> x.getPilotId(), x -> x.getNextCallTimestamp()));
  }
}
