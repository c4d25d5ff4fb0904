/*
 * Gathers a journey's current tracking view: a status text, loading and unloading addresses,
 * placed and unloaded timestamps as strings, and three upload flags. The full constructor is
 * hand-written with @ConstructorProperties rather than generated by Lombok, while
 * @NoArgsConstructor keeps an empty constructor for filling through setters.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.beans.ConstructorProperties;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class CurrentTripTrackingDetailsDto {

  private Long journeyId;

  private String whatsAppTripDetailedStatus;

  private CwhAddressDetailDto loadingAddressDetail;

  private CwhAddressDetailDto unloadingAddressDetail;

  /**
   * Kept as text; no parsing or formatting happens in this class.
   */
  private String placedTimeStamp;

  private String unloadedTimeStamp;

  private Boolean isPodUploaded;

  private Boolean isEwayBilUploaded;

  private Boolean isLRUploaded;

  /**
   * Names the parameters in order so tools such as Jackson can bind properties through this
   * constructor; this list and the parameter list must keep the same order, or values land in the
   * wrong fields.
   */
  @ConstructorProperties({"journeyId", "whatsAppTripDetailedStatus", "loadingAddressDetail",
      "unloadingAddressDetail", "placedTimeStamp", "unloadedTimeStamp", "isPodUploaded",
      "isEwayBilUploaded", "isLRUploaded"})
  public CurrentTripTrackingDetailsDto(
      Long journeyId,
      String whatsAppTripDetailedStatus,
      CwhAddressDetailDto loadingAddressDetail,
      CwhAddressDetailDto unloadingAddressDetail,
      String placedTimeStamp,
      String unloadedTimeStamp,
      Boolean isPodUploaded,
      Boolean isEwayBilUploaded,
      Boolean isLRUploaded) {
    this.journeyId = journeyId;
    this.whatsAppTripDetailedStatus = whatsAppTripDetailedStatus;
    this.loadingAddressDetail = loadingAddressDetail;
    this.unloadingAddressDetail = unloadingAddressDetail;
    this.placedTimeStamp = placedTimeStamp;
    this.unloadedTimeStamp = unloadedTimeStamp;
    this.isPodUploaded = isPodUploaded;
    this.isEwayBilUploaded = isEwayBilUploaded;
    this.isLRUploaded = isLRUploaded;
  }
}
