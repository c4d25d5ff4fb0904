/*
 * Holds one market-loaded trip for billing and checks its times before use. validate gathers trip
 * start, origin, each touchpoint and destination check-in and check-out times, and trip end into
 * one list in the expected visit order. isDateValid rejects any warehouse time outside the trip
 * window, and validateVisitTime then requires the whole list to be non-decreasing. Every failure
 * is thrown as PrimeBillingException. Lombok supplies the accessors, builder and both
 * constructors.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
@Builder
public class MarketLoadedTripBookDto {

    private String tripId;
    private String clientCode;
    private DateTime tripStartDate;
    private DateTime tripEndDate;
    private String originCwh;
    private List<String> touchpointCwh;
    private String destinationCwh;
    private String vehicleNumber;
    private String vehicleType;
    private List<DateTime> lrDates;
    private List<String> grNumbers;
    private String contractRouteCode;
    private String contractRoute;
    private String originPitStop;
    private String destinationPitStop;
    private Double uomQuantity;
    private Double uomWeight;
    /**
     * validate reads originCwhInfo and destinationCwhInfo without a null check, so both must be
     * set before it is called; touchpointCwhInfo may be null or empty.
     */
    private MarketLoadedCwhInfo originCwhInfo;
    private List<MarketLoadedCwhInfo> touchpointCwhInfo;
    private MarketLoadedCwhInfo destinationCwhInfo;
    /**
     * A null value skips the check in validate; a negative value is rejected.
     */
    private Integer noEntryInstances;


    public void validate() {
        // Times are appended in trip order (start, origin, touchpoints, destination, end), so the
        // ordering check only needs to compare neighbours in this list.
        List<DateTime> visitTimeOrder = new ArrayList<>();
        // Validating tripStartDate should not be after TripEndDate
        if (tripStartDate != null && tripEndDate != null && tripStartDate.getMillis() > tripEndDate.getMillis())
            throw new PrimeBillingException("Trip Start Date cannot be after Trip End Date");
        //setting tripStartDate time
        if (tripStartDate != null)
            visitTimeOrder.add(tripStartDate);
        //Validating checkInTimestamp & checkoutTimestamp of origin is between tripStartDate and TripEndDate
        if(!isDateValid(originCwhInfo.getCheckInTimestamp()) || !isDateValid(originCwhInfo.getCheckOutTimestamp()))
            throw new PrimeBillingException("Cwh "+originCwhInfo.getCwhCode()+" Check In and " +
                    "Check Out Time Need to be between Trip Start and Trip End Date");

        //Setting origin cwh checkin and out time
        if (originCwhInfo.getCheckInTimestamp() != null)
            visitTimeOrder.add(originCwhInfo.getCheckInTimestamp());
        // Null timestamps are left out, so an unrecorded time breaks nothing; with origin check-in
        // null, origin check-out is compared straight against trip start.
        if (originCwhInfo.getCheckOutTimestamp() != null)
            visitTimeOrder.add(originCwhInfo.getCheckOutTimestamp());

        //Validating checkInTimestamp & checkoutTimestamp of touch point is between tripStartDate and TripEndDate
        if(!CollectionUtils.isEmpty(touchpointCwhInfo))
            touchpointCwhInfo.forEach(cwhInfo -> {
                // Touchpoints are appended in list order, so that order must match the order in
                // which they were visited; an exception thrown here ends validate.
                if (!isDateValid(cwhInfo.getCheckInTimestamp()) || !isDateValid(cwhInfo.getCheckOutTimestamp()))
                    throw new PrimeBillingException("Cwh "+cwhInfo.getCwhCode()+" Check In and " +
                            "Check Out Time Need to be between Trip Start and Trip End Date");

                //Setting times of visit of touchpoint Cwhs
                if (cwhInfo.getCheckInTimestamp() != null)
                    visitTimeOrder.add(cwhInfo.getCheckInTimestamp());
                if (cwhInfo.getCheckOutTimestamp() != null)
                    visitTimeOrder.add(cwhInfo.getCheckOutTimestamp());
            });

        //Validating checkInTimestamp & checkoutTimestamp of destination is between tripStartDate and TripEndDate
        if (!isDateValid(destinationCwhInfo.getCheckInTimestamp())
                || !isDateValid(destinationCwhInfo.getCheckOutTimestamp()))
            throw new PrimeBillingException("Cwh "+destinationCwhInfo.getCwhCode()+" Check In and " +
                    "Check Out Time Need to be between Trip Start and Trip End Date");

        //Setting Destination Cwh checkin and out time
        if (destinationCwhInfo.getCheckInTimestamp() != null)
            visitTimeOrder.add(destinationCwhInfo.getCheckInTimestamp());
        if (destinationCwhInfo.getCheckOutTimestamp() != null)
            visitTimeOrder.add(destinationCwhInfo.getCheckOutTimestamp());

        //Setting tripEndDate time
        if (tripEndDate != null)
            visitTimeOrder.add(tripEndDate);
        // This runs only after every warehouse has passed its bounds check, so a time outside the
        // window reports its warehouse code rather than the generic ordering message.
        validateVisitTime(visitTimeOrder);

        // This is checked last, so any date error is reported ahead of it.
        if (noEntryInstances != null && noEntryInstances < 0)
            throw new PrimeBillingException("No Entry Instances cannot be less than 0");
    }

    /**
     * Null means not recorded and passes. Bounds are strict, so a timestamp equal to trip start or
     * end fails. A missing trip date sets no bound.
     */
    private Boolean isDateValid(DateTime dateTime){
        return dateTime == null || ((tripEndDate == null || dateTime.getMillis() < tripEndDate.getMillis())
                && (tripStartDate == null || dateTime.getMillis() > tripStartDate.getMillis()));
    }
    private void validateVisitTime(List<DateTime> visitTime){
        // The first time in the list is compared against one millisecond after the Unix epoch.
        DateTime lastTimeOfVisit = new DateTime(1L);
        for(DateTime time: visitTime){
            // The comparison is strict, so equal neighbours pass: check-in 10:00 followed by
            // check-out 10:00 is accepted, but check-out 09:59 after check-in 10:00 throws.
            if(time.getMillis() < lastTimeOfVisit.getMillis())
                throw new PrimeBillingException("Please Check the time of visit of Client Warehouses.");
            lastTimeOfVisit = time;
        }
    }

}
