/*
 * Loads one-second analysis rows for a set of pilot activity ids; the only filter applied is the
 * activity id. The ids are converted to doubles before the repository query. One method groups the
 * rows by pilot id and the other returns them as a flat list.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotActivityOneSecDataAna;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotActivityOneSecDataAnaRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityOneSecDataAnaService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotActivityOneSecDataAnaServiceImpl implements PilotActivityOneSecDataAnaService {

    @Autowired
    private PilotActivityOneSecDataAnaRepository pilotActivityOneSecDataAnaRepository;

    @Override
    public Map<Long, List<PilotActivityOneSecDataAna>> findOneSecDataAnaFromTimestampToTimestampAndActivityIdsIn(List<Long> pilotsActivityIds) {
        // The repository takes activity ids as doubles, so each Long is widened before the query.
        List<PilotActivityOneSecDataAna> oneSecDataAnaList = pilotActivityOneSecDataAnaRepository.findByPilotActivityIdIn(
            pilotsActivityIds.stream().map(Long::doubleValue).collect(Collectors.toList()));

        // Groups by the row's pilot id as a long; an empty result gives an empty map.
        return oneSecDataAnaList.stream().collect(Collectors.groupingBy(x -> x.getPilotId().longValue()));
    }

    @Override
    public List<PilotActivityOneSecDataAna> findOneSecDataAnaFromTimestampToTimestampAndActivityIdsInForSinglePilot(List<Long> pilotsActivityIds) {

        return pilotActivityOneSecDataAnaRepository.findByPilotActivityIdIn(
                pilotsActivityIds.stream().map(Long::doubleValue).collect(Collectors.toList()));
    }

}
