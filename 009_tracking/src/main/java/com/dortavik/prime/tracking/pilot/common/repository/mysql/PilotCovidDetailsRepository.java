/*
 * Spring Data repository reading active PilotCovidDetails for a pilot. It finds either the row
 * tied to a reference id and type, or the latest temperature reading before a given time.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotCovidDetails;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotCovidDetailsRepository extends JpaRepository<PilotCovidDetails, Long> {

  PilotCovidDetails findByPilotIdAndRefIdAndRefTypeAndIsActiveIsTrue(Long pilotId, Long refId, String refType);

  /**
   * LessThan is strict, so a reading stamped exactly at the argument is excluded; the descending
   * order makes the newest earlier reading win.
   */
  PilotCovidDetails findTopByPilotIdAndTemperatureRecordedTimestampLessThanAndIsActiveIsTrueOrderByTemperatureRecordedTimestampDesc(Long pilotId, DateTime temperatureRecordedTimestamp);

}
