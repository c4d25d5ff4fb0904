package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.DutyActionDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

/**
 * Duty view sent to the pilot app. It builds on DutyActionDto's fields.
 */
@Getter
@Setter
@ToString
public class PilotAppDutyDTO extends DutyActionDto {

  private Long id;

  /*
    Expected duty start time for a pilot
   */
  private DateTime expectedReportTimestamp;

  /**
   * Current state of the duty, read together with the expected report time.
   */
  private PilotDutyState dutyState;

  private List<PilotAppActionDTO> actions;

  private List<PilotAppActivityDTO> activities; // activities completed not in the actions

  /**
   * Starts as an empty map, not null, so callers can put entries without a null check.
   */
  private Map<String, LocationDTO> locationMap = new HashMap<>();

  /**
   * Next possible free time for pilot
   */
  private DateTime nextAvailabilityTime;

  /**
   * Next possible cut off time
   */
  private DateTime nextCutOffTime;

  /**
   * Number of unread notifications
   */
  private Integer unreadNotificationCount;

  /*
   * Tells if the pilot is in detention and what kind
   */
  private DetentionType detentionType;
  /**
   * Tells if the pilot is eligible for bonus
   */
  private Boolean eligibleForBonus;

  /**
   * Text to be displayed as popover on number of trips & consignments
   */
  private String displayText;

  /**
   * Text to be sent as question when cashbook is tapped
   */
  private String cashbookText;

  /**
   * Tells if cashBook is expected cash or actual cash
   */
  private Boolean cashbookLoader;

  /**
   * Text to be shown to pilot in the app, could be null
   */
  private String tip;

  private Boolean temperatureRecordCheck;
}
