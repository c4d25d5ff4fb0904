/*
 * Holds CWH detention data for one journey: journey and vnt ids, a list of CWH ids, and two in/out
 * timestamp lists, one for CWH times and one for ignored times. Jackson skips unknown JSON
 * properties when reading it. The add methods keep their list sorted only while entries arrive
 * through them, since the setters can replace a list wholesale.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CwhDetentionTimeDto {
  private Long journeyId;
  private Long vntId;
  private List<Long> cwhIdsInfo;
  private List<GpsInOutTimestamps> cwhGpsInOutTimeList;
  private List<GpsInOutTimestamps> ignoreGpsInOutTimeList;
  private String eventType;

  // inserts keeping the list ordered by GPS in-time
  public void addToCwhGpsInOutTimeList(GpsInOutTimestamps gpsInOutTimestamps) {
    // The list is still null after no-arg or builder creation unless it was set.
    if (cwhGpsInOutTimeList == null) {
      cwhGpsInOutTimeList = new ArrayList<>();
    }
    int insetIndex;
    for (insetIndex= 0; insetIndex < cwhGpsInOutTimeList.size(); insetIndex++) {
      // The strict isBefore stops at the first later in-time, so ties go after existing entries:
      // adding 10:30 to 10:00, 10:30, 11:00 lands at index 2.
      if (gpsInOutTimestamps.getGpsInTimeStamp().isBefore(cwhGpsInOutTimeList.get(insetIndex).gpsInTimeStamp)) {
        break;
      }
    }
    cwhGpsInOutTimeList.add(insetIndex, gpsInOutTimestamps);
  }

  // inserts keeping the list ordered by GPS in-time
  public void addToIgnoreGpsInOutTimeList(GpsInOutTimestamps gpsInOutTimestamps) {
    if (ignoreGpsInOutTimeList == null) {
      ignoreGpsInOutTimeList = new ArrayList<>();
    }
    int insetIndex;
    for (insetIndex= 0; insetIndex < ignoreGpsInOutTimeList.size(); insetIndex++) {
      if (gpsInOutTimestamps.getGpsInTimeStamp().isBefore(ignoreGpsInOutTimeList.get(insetIndex).gpsInTimeStamp)) {
        break;
      }
    }
    ignoreGpsInOutTimeList.add(insetIndex, gpsInOutTimestamps);
  }

}
