/*
 * JPA entity for one trip's billing record: route, client, contract and vehicle fields, plus
 * eagerly loaded active charge child entities that each compute their own charge.
 * processPrePersist is the entry point for non-child trips: it asks every present child to compute
 * its charge, sums the results into totalCharges, then recomputes the completion score and derives
 * tripBookStatus from it. Trips split as CHILD skip the charge steps and only get score and status
 * recomputed. The order matters because the status check reads both totalCharges and
 * completionScore. JPA callbacks default the split type on insert and copy the id into
 * ownerAssetId after each write.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.google.common.collect.Lists;
import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.TripType;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.entity.mysql.base.BaseServiceSegregator;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.FieldPropertySection;
import com.dortavik.prime.billing.enums.FieldPropertyType;
import com.dortavik.prime.billing.enums.LoadingUnloadingChargeType;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSource;
import com.dortavik.prime.billing.enums.TripSplitType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Where;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Table(name = "trip_book")
@Entity
@Auditable
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class TripBook extends BaseServiceSegregator {

    private static final Logger log = LoggerFactory.getLogger(TripBook.class);

    @Column(name = "journey_id")
    private String journeyId;

    @Column(name = "planning_id")
    private String planningId;

    @Column(name = "trip_code")
    private String tripCode;

    @Column(name = "trip_client_code")
    private String tripClientCode;

    @Column(name = "parent_code")
    private String parentCode;

    @Column(name = "client_name")
    private String clientName;

    @Column(name = "client_address_hash")
    private String clientAddressHash;

    @Column(name = "client_mailing_address_hash")
    private String clientMailingAddressHash;

    @Column(name = "invoice_group")
    private String invoiceGroup;

    @Column(name = "mailing_invoice_group")
    private String mailingInvoiceGroup;

    @Column(name = "route_type")
    @Enumerated(EnumType.STRING)
    private TripType routeType;

    @Column(name = "freight_type")
    @Enumerated(EnumType.STRING)
    private FreightType freightType;

    @Column(name = "trip_split_type")
    @Enumerated(EnumType.STRING)
    private TripSplitType tripSplitType;

    /**
     * Free-form trip status; the status logic only ever compares it with "CLOSED".
     */
    @Column(name = "trip_status")
    private String tripStatus;

    @Column(name = "distance_covered_kms")
    private Long distanceCoveredKms;

    /**
     * Stored in the status column; updateTripBookStatus leaves EXCLUDED, BILLED and
     * BILLING_IN_PROGRESS untouched and overwrites any other value.
     */
    @Column(name = "status")
    @Enumerated(EnumType.STRING)
    private TripBookStatus tripBookStatus;

    @Column(name = "departure_timestamp")
    private DateTime departureTimestamp;

    @Column(name = "arrival_timestamp")
    private DateTime arrivalTimestamp;

    @Column(name = "client_route")
    private String clientRoute;

    @Column(name = "dortavik_route")
    private String dortavikRoute;

    /**
     * Non-null column; buildTripContractRoute joins it with contractRouteCode for display.
     */
    @Column(name = "contract_route", nullable = false)
    private String contractRoute;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    @Column(name = "vehicle_type")
    private String vehicleType;

    @Column(name = "contract_code")
    private String contractCode;

    @Column(name = "contract_route_code")
    private String contractRouteCode;

    @Column(name = "contract_route_force_expire_timestamp")
    private Long contractRouteForceExpireTimestamp;

    @Column(name = "origin_city")
    private String originCity;

    @Column(name = "destination_city")
    private String destinationCity;

    @Column(name = "origin_pit_stop")
    private String originPitStop;

    @Column(name = "destination_pit_stop")
    private String destinationPitStop;

    @Column(name = "from_state_code")
    private String fromStateCode;

    @Column(name = "to_state_code")
    private String toStateCode;

    @Column(name = "return_contract_route_code")
    private String returnContractRouteCode;

    /**
     * Written only by calculateTotalCharges in this class; a trip needs a value above zero to
     * reach UNBILLED.
     */
    @Column(name = "total_charges")
    private BigDecimal totalCharges;

    /**
     * Percentage from 0 to 100 derived from tripBookFieldProperties; only an exact 100.0 lets the
     * trip become UNBILLED.
     */
    @Column(name = "completion_score", precision = 2)
    private Double completionScore;

    @Column(name = "child_of")
    private Long childOf;

    @Column(name = "trip_source")
    @Enumerated(EnumType.STRING)
    private TripSource tripSource;

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private FreightDetail freightDetail;

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private FuelSurchargeDetail fuelSurchargeDetail;

    /**
     * FetchMode.SELECT with BatchSize 20 loads each eager list in its own query, batched for up to
     * 20 parents, instead of joining many eager collections into one result.
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<ClientCustomFieldDetail> clientCustomFieldDetails = new ArrayList<>(0);

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private GreenTaxDetail greenTaxDetail;

    /**
     * Summed into totalCharges with entries whose charge is null skipped.
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<IncidentalChargeDetail> incidentalChargeDetails = new ArrayList<>(0);

    /**
     * Each entry runs its own processPrePersist before calculateLoadingUnloadingCharge picks its
     * POD or fixed charge.
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<LoadingUnloadingDetail> loadingUnloadingDetails = new ArrayList<>(0);

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private MultiplePickupDeliveryDetail multiplePickupDeliveryDetail;

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private NoEntryDetail noEntryDetail;

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private GVWSurchargeDetail gvwSurchargeDetail;

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private BusinessDevelopmentSurcharge businessDevelopmentSurcharge;

    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<OtherChargeDetail> otherChargeDetails = new ArrayList<>(0);

    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<PodCustomFieldDetail> podCustomFieldDetails = new ArrayList<>(0);

    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<ScannedDocumentDetail> scannedDocumentDetails = new ArrayList<>(0);

    /**
     * Each entry computes its charges first; calculateTotalCharges then adds them subject to trip
     * source and applicability.
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<TripDetentionDetail> tripDetentionDetails = new ArrayList<>(0);

    /**
     * Drives the completion score; calculateCompletionScore and makePropertyApplicable iterate
     * this list directly, so it must be non-null when they run.
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<TripBookFieldProperty> tripBookFieldProperties = new ArrayList<>(0);

    @OneToMany(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 20)
    @Where(clause = "is_active = 1")
    private List<MiscellaneousDetail> miscellaneousDetails  = new ArrayList<>(0);

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private TrackingChargesDetails trackingChargesDetails;

    @OneToOne(fetch = FetchType.EAGER, mappedBy = "tripBook", cascade = CascadeType.ALL,
            orphanRemoval = true)
    @Where(clause = "is_active = 1")
    private DocumentHandlingChargesDetails documentHandlingChargesDetails;

    /**
     * Not a JPA callback itself, so callers must invoke it before saving for charges and status to
     * be current.
     */
    public void processPrePersist() {
        // Child split trips keep whatever charges they already carry; only score and status are
        // refreshed.
        if (TripSplitType.CHILD.equals(this.tripSplitType)) {
            this.recomputeCompletionScore();
            return;
        }
        log.info("calculating charges of child entities..");
        this.calculateChargesOfChildEntities();
        log.info("calculating total charges");
        this.calculateTotalCharges();
        this.recomputeCompletionScore();
    }

    /**
     * Empty or null invoice groups are defaulted to "0" first, then the score is computed before
     * the status, since the status reads the new score.
     */
    public void recomputeCompletionScore() {
        if (StringUtils.isEmpty(this.getInvoiceGroup())) {
            this.setInvoiceGroup("0");
        }
        if (StringUtils.isEmpty(this.getMailingInvoiceGroup())) {
            this.setMailingInvoiceGroup("0");
        }
        log.info("Calculating completion score..");
        calculateCompletionScore();
        log.info("updating trip book status..");
        updateTripBookStatus();
    }

    /**
     * Example: code "CR7" and route "Pune-Nagpur" give "CR7 - Pune-Nagpur"; a null part is
     * rendered as the text null by String.format.
     */
    public String buildTripContractRoute() {
        return String.format("%s - %s", this.contractRouteCode, this.contractRoute);
    }

    /**
     * Counts applicable properties as the total and received ones as the numerator, then stores
     * received divided by total as a percentage.
     */
    private void calculateCompletionScore() {
        List<TripBookFieldProperty> properties = this.tripBookFieldProperties;
        Integer totalCount, receivedCount;
        totalCount = receivedCount = 0;
        for (TripBookFieldProperty property : properties) {
            // Address properties have their filled flag refreshed from the current hashes before
            // counting, so a cleared hash lowers the score.
            if ("CLIENT_ADDRESS_HASH".equals(property.getFieldName())) {
                property.setIsValueFilled(!StringUtils.isEmpty(this.clientAddressHash));
            } else if ("MAILING_ADDRESS_HASH".equals(property.getFieldName())) {
                property.setIsValueFilled(!StringUtils.isEmpty(this.clientMailingAddressHash));
            }
            // Properties not marked applicable count neither toward the total nor toward the
            // received count.
            if (property.getIsApplicable()) {
                // In the document section, applicable hard copy, soft copy, combined copy, user
                // uploaded and temperature report properties count as received whether or not a
                // value is filled; any other document type adds to the total only and so always
                // lowers the score.
                if (FieldPropertySection.DOCUMENT_SECTION.getSectionName().equals(property.getSection())) {
                    if (FieldPropertyType.DOCUMENT_HARD_COPY.equals(property.getPropertyType()) ||
                            FieldPropertyType.DOCUMENT_SOFT_COPY.equals(property.getPropertyType())) {
                        receivedCount++;
                        totalCount++;
                    } else if (FieldPropertyType.DOCUMENT_SOFT_COPY_HARD_COPY.equals(property.getPropertyType())) {
                        receivedCount++;
                        totalCount++;
                    } else if (FieldPropertyType.USER_UPLOADED_DOCUMENT.equals(property.getPropertyType())) {
                        receivedCount++;
                        totalCount++;
                    } else if (FieldPropertyType.GREEN_TEMPERATURE_REPORT.equals(property.getPropertyType())) {
                        receivedCount++;
                        totalCount++;
                    } else {
                        totalCount++;
                    }
                } else {
                    // Outside the document section a property counts as received only when its
                    // filled flag is true.
                    totalCount++;
                    receivedCount = property.getIsValueFilled() ? receivedCount + 1 : receivedCount;
                }
            }
        }
        // Example: five applicable properties with four received give 100.0 * 4 / 5 = 80.0. With
        // no applicable properties both counts are 0 and the double division yields NaN, which
        // never equals 100.0, so such a trip cannot become UNBILLED.
        this.setCompletionScore(100.0 * Double.valueOf(receivedCount) / Double.valueOf(totalCount));
        log.info("Calculated completion score for trip {} as {}", this.journeyId,
                this.completionScore);
    }

    /**
     * Reads completionScore and totalCharges without null checks, so both must be set before this
     * runs.
     */
    public void updateTripBookStatus() {
        // These statuses mean billing has finished, started or been ruled out, so recalculation
        // leaves them as they are.
        if (Lists.newArrayList(TripBookStatus.EXCLUDED, TripBookStatus.BILLED, TripBookStatus.BILLING_IN_PROGRESS)
                .contains(this.getTripBookStatus())) {
            log.warn("tried to update status for EXCLUDED, BILLED or BILLING_PROGRESS tripBookId {} ", this.getId());
            return;
        }
        // UNBILLED needs all four conditions: a score of exactly 100.0 (Double.equals, no
        // tolerance), a CLOSED trip, a positive total, and either no fuel surcharge or one whose
        // past rate is present.
        if (this.completionScore.equals(100.0) && "CLOSED".equals(this.tripStatus)
                && this.totalCharges.compareTo(BigDecimal.ZERO) > 0
                && (this.fuelSurchargeDetail == null || !this.fuelSurchargeDetail.isPastRateMissing())) {
            this.tripBookStatus = TripBookStatus.UNBILLED;
        } else if ("CLOSED".equals(this.tripStatus)) {
            this.tripBookStatus = TripBookStatus.DATA_MISSING;
        } else {
            this.tripBookStatus = TripBookStatus.INCOMPLETE;
        }
    }

    /**
     * Each present child computes and stores its own charge here; calculateTotalCharges only reads
     * those stored values afterwards, so this must run first.
     */
    private void calculateChargesOfChildEntities() {
        if (this.freightDetail != null) {
            this.freightDetail.calculateCharge();
            log.info("calculated charges of freight detail.");
        }
        if (this.fuelSurchargeDetail != null) {
            this.fuelSurchargeDetail.processFuelSurcharge();
            log.info("calculated fuel surcharge detail.");
        }
        if (this.loadingUnloadingDetails != null) {
            this.loadingUnloadingDetails
                    .forEach(LoadingUnloadingDetail::processPrePersist);
            log.info("calculated loading unloading charge detail.");
        }
        if (this.multiplePickupDeliveryDetail != null) {
            this.multiplePickupDeliveryDetail.calculateCharges();
            log.info("calculated multiple pickup delivery charge detail.");
        }
        if (this.tripDetentionDetails != null) {
            this.tripDetentionDetails.forEach(TripDetentionDetail::calculateCharges);
            log.info("calculated detention charge detail.");
        }
        if (this.trackingChargesDetails != null) {
            this.trackingChargesDetails.calculateCharges();
            log.info("calculated tracking charge detail.");
        }
        if (this.documentHandlingChargesDetails != null) {
            this.documentHandlingChargesDetails.calculateCharges();
            log.info("calculated document handling charge detail.");
        }
        // Freight is calculated earlier in this method, so the GVW surcharge receives the current
        // freight charge, or null when there is no freight detail.
        if (this.getGvwSurchargeDetail() != null) {
            this.getGvwSurchargeDetail().calculate(
                    this.getFreightDetail() == null ? null : this.getFreightDetail().getFreightCharge());
            log.info("calculated Gvw Surcharge Detail.");
        }
        if (this.getNoEntryDetail() != null) {
            this.getNoEntryDetail().calculate();
            log.info("calculated No Entry Detail.");
        }
        if (this.businessDevelopmentSurcharge != null) {
            this.businessDevelopmentSurcharge.calculate();
            log.info("Calculated Business development surcharge detail.");
        }
        log.info("calculated charges of child entities.");
    }

    /**
     * Rebuilds the total from zero each time, so repeated calls do not accumulate.
     */
    private void calculateTotalCharges() {
        BigDecimal totalCharges = BigDecimal.ZERO;
        if (this.freightDetail != null && this.freightDetail.getFreightCharge() != null) {
            totalCharges = totalCharges.add(this.freightDetail.getFreightCharge());
        }
        // Fuel surcharge counts only when its applicability flag is true and a total is present.
        if (this.fuelSurchargeDetail != null && this.fuelSurchargeDetail.getApplicability() && this.fuelSurchargeDetail
                .getTotal() != null) {
            totalCharges = totalCharges.add(this.fuelSurchargeDetail.getTotal());
        }
        if (this.greenTaxDetail != null && this.greenTaxDetail.getCharges() != null) {
            totalCharges = totalCharges.add(this.greenTaxDetail.getCharges());
        }
        if (!CollectionUtils.isEmpty(this.incidentalChargeDetails)) {
            for (IncidentalChargeDetail detail : this.incidentalChargeDetails) {
                if (detail.getCharges() != null) {
                    totalCharges = totalCharges.add(detail.getCharges());
                }
            }
        }
        // Loading and unloading rows contribute through their own selection of POD or fixed
        // charges.
        totalCharges = totalCharges.add(calculateLoadingUnloadingCharge());
        if (this.multiplePickupDeliveryDetail != null
                && this.multiplePickupDeliveryDetail.getPickupDeliveryCharge() != null) {
            totalCharges = totalCharges.add(this.multiplePickupDeliveryDetail.getPickupDeliveryCharge());
        }
        if (!CollectionUtils.isEmpty(this.otherChargeDetails)) {
            for (OtherChargeDetail detail : this.otherChargeDetails) {
                if (detail.getCharges() != null) {
                    totalCharges = totalCharges.add(detail.getCharges());
                }
            }
        }
        // Detention entries with a null actual charge are never added.
        if (!CollectionUtils.isEmpty(this.tripDetentionDetails)) {
            for (TripDetentionDetail detail : this.tripDetentionDetails) {
                if (TripSource.MARKET.equals(this.tripSource)
                        && detail.getActualDetentionCharges() != null) { // allow detention for MARKET trip source
                    totalCharges = totalCharges.add(detail.getActualDetentionCharges());
                } else if (!DetentionApplicability.NOT_APPLICABLE.equals(detail.getApplicability())
                        && detail.getActualDetentionCharges() != null) {
                    totalCharges = totalCharges.add(detail.getActualDetentionCharges());
                }
            }
        }
        // These four children have their charges added without a null check, so each must hold a
        // non-null charge once it exists.
        if (this.getNoEntryDetail() != null) {
            totalCharges = totalCharges.add(this.getNoEntryDetail().getCharges());
        }
        if (this.getGvwSurchargeDetail() != null) {
            totalCharges = totalCharges.add(this.getGvwSurchargeDetail().getCharges());
        }
        if (this.getTrackingChargesDetails() != null) {
            totalCharges = totalCharges.add(this.getTrackingChargesDetails().getCharges());
        }
        if (this.getDocumentHandlingChargesDetails() != null) {
            totalCharges = totalCharges.add(this.getDocumentHandlingChargesDetails().getCharges());
        }
        if (this.businessDevelopmentSurcharge != null) {
            totalCharges = totalCharges.add(this.businessDevelopmentSurcharge.getTotal());
        }
        // Example: freight 1000, applicable fuel surcharge 150 and one incidental charge of 50
        // with no other children give 1200.
        this.totalCharges = totalCharges;
        log.info("calculated total charges");
    }

    /**
     * Returns zero for a null or empty list; otherwise adds one charge per chargeable row.
     */
    private BigDecimal calculateLoadingUnloadingCharge() {
        log.info("calculating loading unloading charges ...");
        BigDecimal charge = BigDecimal.ZERO;
        if (CollectionUtils.isEmpty(this.loadingUnloadingDetails)) {
            log.info("calculated loading unloading charge.");
            return charge;
        }
        for (LoadingUnloadingDetail detail : this.loadingUnloadingDetails) {
            Boolean toCharge = false;
            LoadingUnloadingChargeType chargeType = null;
            // The activity type selects which applicability flag and charge type apply; rows with
            // any other activity type are never charged.
            if (ClientWarehouseActivityType.LOADING.equals(detail.getActivityType())) {
                if (detail.getLoadingChargeApplicability()) {
                    toCharge = true;
                }
                chargeType = detail.getLoadingChargeType();
            } else if (ClientWarehouseActivityType.UNLOADING.equals(detail.getActivityType())) {
                if (detail.getUnloadingChargeApplicability()) {
                    toCharge = true;
                }
                chargeType = detail.getUnloadingChargeType();
            }
            if (toCharge) {
                // MARKET trips always take the POD charge; other trips take it only for POD_BASED
                // rows and use the fixed charge otherwise. Example: a non-market LOADING row with
                // applicability true, a fixed charge of 300 and a POD charge of 450 adds 300.
                if (TripSource.MARKET.equals(this.tripSource) || LoadingUnloadingChargeType.POD_BASED
                        .equals(chargeType)) {
                    if(detail.getPodCharges() != null) {
                        charge = charge.add(detail.getPodCharges());
                    }
                } else {
                    if(detail.getFixedCharges() != null) {
                        charge = charge.add(detail.getFixedCharges());
                    }
                }
            }
        }
        log.info("calculated loading unloading charge.");
        return charge;
    }

    /**
     * Example: cwhCode "W12" targets properties named "LOADING_UNLOADING_CHARGES|W12". The score
     * changes only on the next recomputeCompletionScore, since this method does not recompute it.
     */
    public void makePropertyApplicable(String cwhCode, Boolean isApplicable) {
        String fieldName = "LOADING_UNLOADING_CHARGES|" + cwhCode;
        this.tripBookFieldProperties.forEach(property -> {
            if (fieldName.equals(property.getFieldName())) {
                property.setIsApplicable(isApplicable);
            }
        });
    }

    /**
     * Runs the parent's creation logic first, then stores NONE instead of a null split type so
     * processPrePersist's CHILD check sees an explicit value.
     */
    @Override
    @PrePersist
    public void onCreate() {
        super.onCreate();
        if (this.tripSplitType == null) {
            this.tripSplitType = TripSplitType.NONE;
        }
    }

    /**
     * Runs after each insert and update, copying the entity id as text into ownerAssetId; getId()
     * must be non-null by then.
     */
    @PostPersist
    @PostUpdate
    void setOwnerAssetId() {
        this.setOwnerAssetId(this.getId().toString());
    }
}
