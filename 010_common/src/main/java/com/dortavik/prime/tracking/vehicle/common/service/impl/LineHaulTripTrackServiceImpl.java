/*
 * Keeps one tracking row per line-haul trip, stored under the trip's own id, holding estimated
 * placement and closure timestamps plus validation details. The single-trip lookup creates and
 * saves a row seeded from the trip's placed timestamp when none exists. Both update paths go
 * through that lookup before overwriting the estimates, so neither needs a row to exist
 * beforehand. Validation, by contrast, only touches rows that already exist.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTrack;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripTrackMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripTrackService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class LineHaulTripTrackServiceImpl implements LineHaulTripTrackService {

    @Autowired
    LineHaulTripTrackMySqlRepository lineHaulTripTrackMySqlRepository;

    @Autowired
    LineHaulTripService lhtService;

    @Override
    public LineHaulTripTrack save(LineHaulTripTrack lineHaulTripTrack) {
        return lineHaulTripTrackMySqlRepository.save(lineHaulTripTrack);
    }

    @Override
    public List<LineHaulTripTrack> save(List<LineHaulTripTrack> lineHaulTripTracks) {
        return lineHaulTripTrackMySqlRepository.saveAll(lineHaulTripTracks);
    }

    @Override
    public LineHaulTripTrack findLineHaulTripTrackingByLineHaulTripId(Long lineHaulTripId) {
        // The tracking row shares its id with the trip, so the trip id is used directly as the
        // primary key.
        LineHaulTripTrack lhtTrack = lineHaulTripTrackMySqlRepository.findById(lineHaulTripId).orElse(null);
        if (lhtTrack == null) {
            lhtTrack = new LineHaulTripTrack();
            lhtTrack.setId(lineHaulTripId);
            // Seeds the new row's estimated placement with the trip's recorded placed timestamp,
            // so a first lookup already carries an estimate.
            LineHaulTrip lht = lhtService.getLineHaulTrip(lineHaulTripId);
            lhtTrack.setEstimatedPlacedTimestamp(lht.getPlacedTimestamp());
            // Saving here means the next call for the same trip finds this row instead of building
            // another.
            lhtTrack = save(lhtTrack);
        }
        return lhtTrack;
    }

    @Override
    public List<LineHaulTripTrack> findLineHaulTripTrackingByLineHaulTripIdIn(List<Long> lineHaulTripIds) {
        // Unlike the single lookup, this never creates rows: ids without one are just absent, and
        // the derived query also leaves out rows whose active flag is not true.
        return lineHaulTripTrackMySqlRepository.findByIdInAndIsActiveIsTrue(lineHaulTripIds);
    }

    @Override
    public LineHaulTripTrack validateLineHaulTrip(Long lineHaulTripId, Long userId) {
        // Returns null when no row exists; unlike the lookup above, nothing is created here.
        LineHaulTripTrack lineHaulTripTrack = lineHaulTripTrackMySqlRepository.findById(lineHaulTripId).orElse(null);
        if (lineHaulTripTrack != null) {
            log.info("line haul trip tracking found for line Haul trip id {}", lineHaulTripId);
            lineHaulTripTrack.setValidationTimestamp(DateTime.now());
            lineHaulTripTrack.setLastUpdatedBy(userId);
            // The same user is recorded as both last updater and validator, and the validation
            // time is the current time.
            lineHaulTripTrack.setValidatedById(userId);
            lineHaulTripTrack = lineHaulTripTrackMySqlRepository.save(lineHaulTripTrack);
        } else {
            log.info("no line haul trip tracking found for line haul trip id {}", lineHaulTripId);
        }
        return lineHaulTripTrack;
    }

    @Override
    public LineHaulTripTrack updatePlacementAndAvailabilityTime(List<VehicleNodeTracking> orderedVehicleNodeTrackings) {
        // Null, empty or single-entry input returns null with no write, since placement and
        // closure come from the first and last entries.
        if (CollectionUtils.isEmpty(orderedVehicleNodeTrackings) || orderedVehicleNodeTrackings.size() < 2) {
            return null;
        }

        // The list is taken in the caller's order: with ETAs 10:00, 12:30 and 15:00, placement
        // becomes 10:00 and closure 15:00, and middle entries are ignored.
        VehicleNodeTracking firstTracking = orderedVehicleNodeTrackings.get(0);
        VehicleNodeTracking lastTracking = orderedVehicleNodeTrackings.get(orderedVehicleNodeTrackings.size() - 1);

        // The first entry's journey id is used as the trip id; if no row exists, the lookup saves
        // one seeded from the trip, which is then overwritten and saved again below.
        LineHaulTripTrack lineHaulTripTrack = findLineHaulTripTrackingByLineHaulTripId(firstTracking.getJourneyId());
        if (lineHaulTripTrack == null) {
            lineHaulTripTrack = new LineHaulTripTrack();
            lineHaulTripTrack.setId(firstTracking.getJourneyId());
        }

        lineHaulTripTrack.setEstimatedPlacedTimestamp(firstTracking.getEta());
        lineHaulTripTrack.setEstimatedClosureTimestampNew(lastTracking.getEta());
        lineHaulTripTrack = save(lineHaulTripTrack);

        return lineHaulTripTrack;
    }

    @Override
    public LineHaulTripTrack updateOnTripClosure(LineHaulTrip lineHaulTrip) {

        log.info("[LINE HAUL TRIP TRACK] updating linehaultriptrack on trip closure journey id {}",
                lineHaulTrip.getId());

        // Goes through the creating lookup, so a trip that closes without a tracking row still
        // gets one.
        LineHaulTripTrack lineHaulTripTrack = findLineHaulTripTrackingByLineHaulTripId(lineHaulTrip.getId());
        // Actual placed and closed times replace whatever estimates the row held.
        lineHaulTripTrack.setEstimatedPlacedTimestamp(lineHaulTrip.getPlacedTimestamp());
        lineHaulTripTrack.setEstimatedClosureTimestampNew(lineHaulTrip.getClosedTimestamp());

        log.info("[LINE HAUL TRIP TRACK] updated linehaultriptrack on trip closure journey id {}",
                lineHaulTrip.getId());

        return save(lineHaulTripTrack);
    }
}
