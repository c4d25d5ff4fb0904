package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.springframework.beans.BeanUtils;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class ExtendedTrackingDtoV2 extends TrackingDto {

  private static final long serialVersionUID = 435846322374304056L;

  private Long nextTrackingId;

  private int localSequence;

  private int priority;

  private int requiredPilotCount;

  private Integer pilotAssigned; // currently pilots assigned

  private int maxSeats; // maximum allowable pilots

  private Integer dryRunsAssigned;

  /**
   * pilotAssigned must be set, because unboxing a null Integer throws NullPointerException.
   */
  public boolean pilotAssigned() {
    return pilotAssigned >= requiredPilotCount;
  }

  /**
   * For example, maxSeats 4, requiredPilotCount 2 and dryRunsAssigned 1 give 1. The result is 0
   * when maxSeats is below requiredPilotCount plus dryRunsAssigned. dryRunsAssigned must be
   * non-null.
   */
  public int availableSeats() {
    return maxSeats >= (requiredPilotCount + dryRunsAssigned)
        ? (maxSeats - requiredPilotCount - dryRunsAssigned)
        : 0;
  }

  /**
   * Kept out of JSON so Jackson does not treat the copied tracking fields as one property.
   */
  @JsonIgnore
  public void setTrackingDto(TrackingDto trackingDto) {
    BeanUtils.copyProperties(trackingDto, this);
  }

  // Copies the base tracking properties first, then sets the extended fields
  public ExtendedTrackingDtoV2(
      Long nextTrackingId,
      int localSequence,
      int priority,
      int requiredPilotCount,
      Integer pilotAssigned,
      int maxSeats,
      Integer dryRunsAssigned,
      TrackingDto trackingDto) {
    setTrackingDto(trackingDto);
    this.nextTrackingId = nextTrackingId;
    this.localSequence = localSequence;
    this.priority = priority;
    this.requiredPilotCount = requiredPilotCount;
    this.pilotAssigned = pilotAssigned;
    this.maxSeats = maxSeats;
    this.dryRunsAssigned = dryRunsAssigned;
  }
}
