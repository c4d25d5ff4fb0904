/*
 * Detail row for one Pfn, built through the builder, either Lombok constructor or by copying a
 * PfnTracking entity; Jackson skips unknown JSON properties instead of failing when reading it.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PfnTracking;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
@Setter
@Getter
public class PfnDetailsDto {
  private Long pfnId;
  private String docketId;
  private String courierCompanyName;
  private String collectionLocationName;
  private DateTime dispatchTimestamp;
  private String actionStatus;
  private String status;
  private String fromLocation;
  private String toLocation;
  private List<String> actionLogs;

  /**
   * Copies only the tracking fields: docketId takes the courier id and status takes the enum name,
   * while collectionLocationName, actionStatus and actionLogs stay null.
   */
  public PfnDetailsDto(PfnTracking pfnTracking){
    this.pfnId = pfnTracking.getId();
    this.docketId = pfnTracking.getCourierId();
    this.courierCompanyName = pfnTracking.getCourierCompanyName();
    this.dispatchTimestamp = pfnTracking.getDispatchedTimestamp();
    // Throws NullPointerException when the entity has no Pfn status.
    this.status = pfnTracking.getPfnStatus().name();
    this.fromLocation = pfnTracking.getFromLocation();
    this.toLocation = pfnTracking.getToLocation();
  }
}
