/*
 * A mutable data carrier for one trip book's summary: identifiers, route and contract details,
 * timestamps, charges, document scores and billing readiness. Lombok generates its getters,
 * setters, builder and both constructors, and it has no logic of its own.
 */
package com.dortavik.prime.billing.dto.tripbook;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.ServiceType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.prime.billing.enums.BillingReadinessStatus;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSplitType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or inserting
 * fields changes its signature for positional callers.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TripBookLiteDto {

	private Long id;
	private String journeyId;

	private String tripCode;
	private String tripClientCode;
	private String parentCode;
	private String clientName;

	private TripType routeType;
	private TripSplitType tripSplitType;
	private FreightType freightType;

	private String tripStatus;
	private TripBookStatus tripBookStatus;

	private DateTime departureTimestamp;
	private DateTime arrivalTimestamp;

	private String clientRoute;
	private String dortavikRoute;
	private String contractRoute;
	private String tripContractRoute;
	private String vehicleNumber;
	private String vehicleType;

	private String contractCode;
	private String contractRouteCode;
	private Long contractRouteForceExpireTimestamp;

	private ServiceType serviceType;

	private String originCity;
	private String destinationCity;

	/**
	 * Stored separately from the freight and non-freight charges. Nothing in this class derives or
	 * checks one from the others.
	 */
	private BigDecimal totalCharges;

	private Double completionScore;
	private BigDecimal freightCharges;
	private BigDecimal nonFreightCharges;

	private String podFieldScore;
	private String clientFieldScore;
	private String documentSoftCopyScore;
	private String documentHardCopyScore;

	private BillingReadinessStatus billingReadinessStatus;
	private String billingReadinessRemarks;

	/**
	 * Nests another instance of this type. It may be null, so code reading it should check for
	 * null.
	 */
	private TripBookLiteDto mergedTripBook;

}
