/*
 * Static JPA metamodel for TripBook, used by Criteria queries to reach its route, client, vehicle,
 * timing, status and charge attributes with checked types, with base attributes from
 * BaseServiceSegregator_. The static fields stay null until the persistence provider fills them at
 * startup, so a query built before then gets null paths. SingularAttribute members hold single
 * values or single-valued associations, while ListAttribute members are list-valued associations
 * that a query reaches through a join.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.prime.billing.entity.mysql.base.BaseServiceSegregator_;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSource;

import java.math.BigDecimal;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

import org.joda.time.DateTime;

@StaticMetamodel(TripBook.class)
public abstract class TripBook_ extends BaseServiceSegregator_ {

	public static volatile SingularAttribute<TripBook, String> fromStateCode;
	public static volatile SingularAttribute<TripBook, FuelSurchargeDetail> fuelSurchargeDetail;
	/**
	 * Joining a list-valued association such as this one yields one row per child, so a query that
	 * joins it may need distinct results to count each trip book once.
	 */
	public static volatile ListAttribute<TripBook, PodCustomFieldDetail> podCustomFieldDetails;
	public static volatile SingularAttribute<TripBook, String> clientName;
	public static volatile ListAttribute<TripBook, MiscellaneousDetail> miscellaneousDetails;
	public static volatile ListAttribute<TripBook, ClientCustomFieldDetail> clientCustomFieldDetails;
	public static volatile SingularAttribute<TripBook, String> journeyId;
	public static volatile ListAttribute<TripBook, ScannedDocumentDetail> scannedDocumentDetails;
	public static volatile SingularAttribute<TripBook, FreightType> freightType;
	public static volatile ListAttribute<TripBook, IncidentalChargeDetail> incidentalChargeDetails;
	public static volatile SingularAttribute<TripBook, String> clientRoute;
	/**
	 * List of a trip book's field properties; each TripBookFieldProperty points back through its
	 * own tripBook attribute, so a query can start from either side.
	 */
	public static volatile ListAttribute<TripBook, TripBookFieldProperty> tripBookFieldProperties;
	public static volatile SingularAttribute<TripBook, String> parentCode;
	public static volatile SingularAttribute<TripBook, DateTime> departureTimestamp;
	public static volatile SingularAttribute<TripBook, String> originCity;
	public static volatile SingularAttribute<TripBook, String> vehicleNumber;
	public static volatile SingularAttribute<TripBook, TripType> routeType;
	public static volatile SingularAttribute<TripBook, String> tripClientCode;
	public static volatile SingularAttribute<TripBook, String> vehicleType;
	public static volatile SingularAttribute<TripBook, DateTime> arrivalTimestamp;
	public static volatile SingularAttribute<TripBook, String> contractRouteCode;
	public static volatile SingularAttribute<TripBook, String> returnContractRouteCode;
	public static volatile ListAttribute<TripBook, TripDetentionDetail> tripDetentionDetails;
	public static volatile SingularAttribute<TripBook, String> planningId;
	public static volatile SingularAttribute<TripBook, Long> childOf;
	public static volatile SingularAttribute<TripBook, String> contractRoute;
	public static volatile SingularAttribute<TripBook, TripSource> tripSource;
	public static volatile SingularAttribute<TripBook, String> toStateCode;
	/**
	 * Single-valued associations such as GreenTaxDetail can be joined or navigated with get,
	 * unlike the list attributes, which need a join.
	 */
	public static volatile SingularAttribute<TripBook, GreenTaxDetail> greenTaxDetail;
	public static volatile SingularAttribute<TripBook, MultiplePickupDeliveryDetail> multiplePickupDeliveryDetail;
	public static volatile ListAttribute<TripBook, OtherChargeDetail> otherChargeDetails;
	/**
	 * Typed by the TripBookStatus enum, whereas tripStatus at the end of this class is a plain
	 * String, so filters on the two take different argument types.
	 */
	public static volatile SingularAttribute<TripBook, TripBookStatus> tripBookStatus;
	public static volatile SingularAttribute<TripBook, String> destinationCity;
	/**
	 * Double, unlike the BigDecimal charge amounts, so comparisons on the score follow
	 * floating-point rules.
	 */
	public static volatile SingularAttribute<TripBook, Double> completionScore;
	public static volatile SingularAttribute<TripBook, String> dortavikRoute;
	public static volatile ListAttribute<TripBook, LoadingUnloadingDetail> loadingUnloadingDetails;
	public static volatile SingularAttribute<TripBook, String> tripCode;
	/**
	 * BigDecimal keeps exact decimal amounts, so criteria sums and comparisons on charges avoid
	 * floating-point rounding.
	 */
	public static volatile SingularAttribute<TripBook, BigDecimal> totalCharges;
	public static volatile SingularAttribute<TripBook, FreightDetail> freightDetail;
	public static volatile SingularAttribute<TripBook, String> contractCode;
	public static volatile SingularAttribute<TripBook, String> tripStatus;

}
