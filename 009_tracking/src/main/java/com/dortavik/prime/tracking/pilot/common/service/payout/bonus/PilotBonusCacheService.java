/*
 * Contract for a bonus cache: bulk loading, refreshing single entries from trip or detention
 * bonuses, and querying entries through a filter object.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus;

import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotBonusFiltersDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusCacheObject;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;

import java.util.List;

import org.joda.time.DateTime;

public interface PilotBonusCacheService {

    void init();

    /**
     * The completion time and employee code come from the caller, because the bonus alone does not
     * carry them here.
     */
    void updateFromDetentionBonus(DetentionBonus detentionBonus,
        DateTime pilotTripCompletionTime, String pilotEmpCode);

    void updateFromTripBonus(TripBonus tripBonus,
        DateTime pilotTripCompletionTime, String pilotEmpCode);

    List<PilotBonusCacheObject> getFilteredList(PilotBonusFiltersDto filtersDto);

}
