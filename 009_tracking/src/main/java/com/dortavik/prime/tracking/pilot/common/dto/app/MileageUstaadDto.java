/*
 * Builds an app-facing view of one MileageUstaad record. It joins the record's id, pilot id and
 * timestamps with the pilot's first name, a profile URL passed in by the caller, and a recording
 * URL read from the record's action data.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.model.mysql.MileageUstaad;
import com.dortavik.prime.tracking.pilot.common.util.HelperFunctions;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MileageUstaadDto {

  private Long id;

  private Long pilotId;

  private String pilotName;

  private String pilotProfileUrl;

  private DateTime startTimestamp;

  private DateTime endTimestamp;

  private String recordingUrl;

  /**
   * The record must be non-null because it is dereferenced at once, while a null pilot only leaves
   * pilotName null.
   */
  public MileageUstaadDto(MileageUstaad mileageUstaad, User pilot, String pilotProfileUrl) {
    Map<String, String> dataMap = HelperFunctions
        .parseStringToMap(mileageUstaad.getPilotActionData());
    String url = null;
    // CollectionUtils.isEmpty treats a null map as empty, so a null or empty parsed map, or one
    // without a recordingUrl key, leaves recordingUrl null.
    if (!CollectionUtils.isEmpty(dataMap) && dataMap.containsKey("recordingUrl")) {
      url = dataMap.get("recordingUrl");
    }
    this.id = mileageUstaad.getId();
    this.pilotId = mileageUstaad.getPilotId();
    this.pilotName = pilot == null ? null : pilot.getFirstName();
    this.pilotProfileUrl = pilotProfileUrl;
    this.startTimestamp = mileageUstaad.getStartTimestamp();
    this.endTimestamp = mileageUstaad.getEndTimestamp();
    this.recordingUrl = url;
  }
}
