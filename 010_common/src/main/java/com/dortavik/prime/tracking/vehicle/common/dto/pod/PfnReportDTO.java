/*
 * Builds one report row by merging a POD result and a PFN tracking record into a single flat bean.
 * Callers can fill it through the all-args constructor or with the no-args constructor followed by
 * the two merge methods, which write disjoint field groups and so may run in either order. Neither
 * method sets responsiblePS, approvalStatus, actionReason or actionAdditionalComments; those need
 * the generated setters or the constructor.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.PfnTracking;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"podTrackingId","journeyId","tripCode","tripStatus","tripClosureTime","vehicleNumber",
"clientCode","businessType",
"responsiblePS",
"responsibleHubId",
"approvalStatus","actionReason","actionAdditionalComments","pfnTrackingId","courierCompanyName",
"courierId","pfnDispatchTime","pfnDispatchedBy","pfnStatus","updatedAt"})))
@NoArgsConstructor
public class PfnReportDTO {

    // These fields have package-private access, but class-level @Getter and @Setter still generate
    // public accessors for every one of them.
    Long podTrackingId;
    Long journeyId;
    String tripCode;
    String tripStatus;
    Long tripClosureTime;
    String vehicleNumber;
    String clientCode;
    String businessType;
    String responsiblePS;
    Long responsibleHubId;
    String approvalStatus;
    String actionReason;
    String actionAdditionalComments;
    Long pfnTrackingId;
    String courierCompanyName;
    String courierId;
    DateTime pfnDispatchTime;
    String pfnDispatchedBy;
    String pfnStatus;
    DateTime updatedAt;

    // A null tracking record leaves all PFN fields unchanged rather than clearing them, so earlier
    // values survive.
    public void setPfnRelatedFields (PfnTracking pfnTracking) {
      if (null != pfnTracking) {
        this.pfnTrackingId = pfnTracking.getId();
        this.courierCompanyName = pfnTracking.getCourierCompanyName();
        this.courierId = pfnTracking.getCourierId();
        this.pfnDispatchTime = pfnTracking.getDispatchedTimestamp();
        this.pfnDispatchedBy = pfnTracking.getDispatchedBy();
        // Stores the enum constant's name, so the tracking record must carry a non-null status or
        // this call fails.
        this.pfnStatus = pfnTracking.getPfnStatus().name();
        this.updatedAt = pfnTracking.getLastUpdatedTimestamp();
      }
    }

    // Like the PFN merge, a null argument is ignored; otherwise every POD field listed here is
    // overwritten, including with nulls from the source.
    public void setPodRelatedFields (PodResultDetailsDto podResultDetailsDto) {
      if (null != podResultDetailsDto) {
        // Each numeric source value is converted through longValue() while null passes through as
        // null; an id of 42 becomes Long 42 and a missing journey id leaves journeyId null.
        this.podTrackingId = null != podResultDetailsDto.getId() ? Long.valueOf(podResultDetailsDto.getId().longValue()) : null;
        this.journeyId = null != podResultDetailsDto.getJourneyId() ? Long.valueOf(podResultDetailsDto.getJourneyId().longValue()) : null;
        this.tripCode = podResultDetailsDto.getTripCode();
        this.tripStatus = podResultDetailsDto.getTripStatus();
        this.tripClosureTime = null != podResultDetailsDto.getTripEndTime() ? Long.valueOf(podResultDetailsDto.getTripEndTime().longValue()) : null;
        this.vehicleNumber = podResultDetailsDto.getVehicleNumber();
        this.clientCode = podResultDetailsDto.getClientCode();
        this.businessType = podResultDetailsDto.getBusinessType();
        this.responsibleHubId = null != podResultDetailsDto.getResponsileHubId() ? Long.valueOf(podResultDetailsDto.getResponsileHubId().longValue()) : null;
      }
    }
}
