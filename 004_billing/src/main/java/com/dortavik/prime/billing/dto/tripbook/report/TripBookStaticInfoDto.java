/*
 * Holds one trip's descriptive report data as a mutable bean; Lombok generates getters, setters,
 * toString, a no-argument constructor, an all-argument constructor and a builder.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import com.dortavik.prime.billing.enums.TripSplitType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TripBookStaticInfoDto {

  /**
   * The generated all-argument constructor takes parameters in this field order, so reordering or
   * inserting fields changes its signature for every positional caller.
   */
  private String          journeyId;
  private String          tripCode;
  private String          clientCode;
  /**
   * Held as plain text, not an enum like tripSplitType.
   */
  private String          tripBookStatus;
  private TripSplitType   tripSplitType;
  private DateTime        tripStartTime;
  private DateTime        tripEndTime;
  private String          clientRoute;
  private String          originCwh;
  private String          touchpointCwh;
  private String          destinationCwh;
  private String          vehicleNumber;
  private String          vehicleType;
  private List<DateTime>  lrDates;
  private List<String>    grNumbers;
}
