/*
 * Holds the detention terms and timings for one warehouse stop of a trip book, and works out the
 * detention charge from them. The terms are applicability, calculation type, rate, slabs, cut-off,
 * day start, holiday flag and exclusion hours. Timings come in two check-in/check-out pairs, pod
 * and prime. calculateCharges is the entry point: it defaults missing settings, recounts billable
 * hours and days for each pair, prices both counts, then picks actualDetentionCharges by trip
 * source and applicability. createNew clones the terms and slabs of an existing stop onto a new
 * stop. After insert or update, the owner asset id is taken from the trip book's id.
 */
package com.dortavik.prime.billing.entity.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.prime.billing.annotation.Auditable;
import com.dortavik.prime.billing.dto.ContractProcessedDetailDto;
import com.dortavik.prime.billing.entity.mysql.base.OwnerWiseAuditableEntity;
import com.dortavik.prime.billing.enums.ClientWarehouseActivityType;
import com.dortavik.prime.billing.enums.ClientWarehouseType;
import com.dortavik.prime.billing.enums.DetentionApplicability;
import com.dortavik.prime.billing.enums.DetentionCalculationType;
import com.dortavik.prime.billing.enums.TripSource;
import com.dortavik.prime.billing.utils.Constants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;

@Slf4j
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "trip_detention_detail")
@Auditable
public class TripDetentionDetail extends OwnerWiseAuditableEntity {

  /**
   * Required parent trip book; calculateCharges, getDetentionChargeApplicability and
   * setOwnerAssetId all dereference it without a null check.
   */
  @ManyToOne(fetch = FetchType.EAGER, cascade = {CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH, CascadeType.DETACH})
  @JoinColumn(name = "trip_book_id", nullable = false)
  @JsonIgnore
  private TripBook tripBook;

  @Column(name = "applicability")
  @Enumerated(EnumType.STRING)
  private DetentionApplicability applicability;

  @Column(name = "calculation_type")
  @Enumerated(EnumType.STRING)
  private DetentionCalculationType calculationType;

  @Column(name = "rate")
  private BigDecimal rate;

  @Column(name = "cwh_id")
  private Long cwhId;

  @Column(name = "cwh_type")
  @Enumerated(EnumType.STRING)
  private ClientWarehouseType cwhType;

  @Column(name = "activity_type")
  @Enumerated(EnumType.STRING)
  private ClientWarehouseActivityType activityType;

  @Column(name = "cwh_code")
  private String cwhCode;

  @Column(name = "sequence")
  private Integer sequence;

  @Column(name = "cwh_exclusion_hours")
  private Integer cwhExclusionHours;

  /**
   * Millis of day after which a check-in moves to the next day; zero turns the cut-off off.
   */
  @Column(name = "cut_off_millis")
  private Long cutOffMillis;

  /**
   * Millis of day that a check-in takes when it is moved to a later day by the cut-off or by a
   * Sunday or holiday.
   */
  @Column(name = "day_start_millis")
  private Long dayStartMillis;

  /**
   * Only an explicit FALSE makes Sundays and holidays non-billable; null behaves as true.
   */
  @Column(name = "charge_on_holidays")
  private Boolean chargeOnHolidays;

  @Column(name = "pod_check_in_timestamp")
  private DateTime podCheckInTimestamp;

  @Column(name = "pod_check_out_timestamp")
  private DateTime podCheckOutTimestamp;

  @Column(name = "pod_cwh_closed_hours")
  private Integer podCwhClosedHours;

  @Column(name = "pod_billable_detention_hours")
  private Integer podBillableDetentionHours;

  @Column(name = "pod_billable_detention_days")
  private Integer podBillableDetentionDays;

  @Column(name = "prime_check_in_timestamp")
  private DateTime primeCheckInTimestamp;

  @Column(name = "prime_check_out_timestamp")
  private DateTime primeCheckOutTimestamp;

  @Column(name = "prime_cwh_closed_hours")
  private Integer primeCwhClosedHours;

  @Column(name = "prime_billable_detention_hours")
  private Integer primeBillableDetentionHours;

  @Column(name = "prime_billable_detention_days")
  private Integer primeBillableDetentionDays;

  @Column(name = "pod_detention_charges")
  private BigDecimal podDetentionCharges;

  @Column(name = "prime_detention_charges")
  private BigDecimal primeDetentionCharges;

  @Column(name = "manual_detention_charges")
  private BigDecimal manualDetentionCharges;

  @Column(name = "actual_detention_charges")
  private BigDecimal actualDetentionCharges;

  /**
   * Cascades all operations and removes orphans, so replacing or pruning this list deletes slab
   * rows; day-wise pricing sorts it in place.
   */
  @OneToMany(
      fetch = FetchType.EAGER,
      mappedBy = "tripDetentionDetail",
      cascade = CascadeType.ALL,
      orphanRemoval = true
  )
  @Fetch(FetchMode.SELECT)
  @BatchSize(size = 20)
  private List<DetentionSlabDetail> slabDetails = new ArrayList<>(0);

  /**
   * Copies only the contract terms and slabs, so timestamps, counts, charges and activity type
   * start null on the new stop.
   */
  public static TripDetentionDetail createNew(
      final TripDetentionDetail referenceDetail, final Long cwhId,
      final String cwhCode, final Integer sequence,
      final ClientWarehouseType cwhType, final TripBook tripBook
  ) {
    final TripDetentionDetail updatedDetention = TripDetentionDetail.builder()
        .applicability(referenceDetail.getApplicability())
        .calculationType(referenceDetail.getCalculationType())
        .rate(referenceDetail.getRate())
        .cwhExclusionHours(referenceDetail.getCwhExclusionHours())
        .chargeOnHolidays(referenceDetail.getChargeOnHolidays())
        .cwhId(cwhId)
        .cwhCode(cwhCode)
        .sequence(sequence)
        .cwhType(cwhType)
        .tripBook(tripBook)
        .dayStartMillis(referenceDetail.dayStartMillis)
        .cutOffMillis(referenceDetail.cutOffMillis)
        .build();

    // Lombok's builder ignores the field initializer, so the built detail has a null slab list
    // until it is set below.
    final List<DetentionSlabDetail> updatedSlabs = new ArrayList<>();
    for (DetentionSlabDetail slab : referenceDetail.getSlabDetails()) {
      final DetentionSlabDetail updatedSlab = DetentionSlabDetail.copy(slab);
      // The slab owns the mapping, so this back reference is what writes the new parent's key on
      // each copied slab.
      updatedSlab.setTripDetentionDetail(updatedDetention);
      updatedSlabs.add(updatedSlab);
    }
    updatedDetention.setSlabDetails(updatedSlabs);
    return updatedDetention;
  }

  /**
   * Defaults come first because the check-in adjustment unboxes cutOffMillis and dayStartMillis.
   * Counting comes before sanitizeCharges because pricing reads the fresh counts. Market trips
   * take the manual charge whatever the applicability.
   */
  public void calculateCharges() {
    cutOffMillis = cutOffMillis != null ? cutOffMillis : 0L;
    dayStartMillis = dayStartMillis != null ? dayStartMillis : 0L;
    countBillableDetentionHoursAndDays();
    sanitizeCharges();
    if (TripSource.MARKET.equals(tripBook.getTripSource())) {
      calculateChargeForMarketLoadedTrip();
      return;
    }
    switch (applicability) {
      case NOT_APPLICABLE:
        actualDetentionCharges = BigDecimal.ZERO;
        break;
      case BASED_ON_MANUAL_INPUT:
        actualDetentionCharges = manualDetentionCharges;
        break;
      case BASED_ON_POD_READIN:
        actualDetentionCharges = podDetentionCharges;
        break;
      case AS_CAPTURED_THROUGH_PILOT_APP:
        actualDetentionCharges = primeDetentionCharges;
    }
  }

  /**
   * Zeroes a missing manual charge, so the market and manual branches never set a null actual
   * charge, then prices the pod and prime counts.
   */
  private void sanitizeCharges() {
    if (manualDetentionCharges == null) {
      manualDetentionCharges = BigDecimal.ZERO;
    }
    if (cutOffMillis == null) {
      cutOffMillis = 0L;
    }
    if (dayStartMillis == null) {
      dayStartMillis = 0L;
    }
    podDetentionCharges = doCalculateDetention(podBillableDetentionHours, podBillableDetentionDays);
    primeDetentionCharges = doCalculateDetention(
        primeBillableDetentionHours,
        primeBillableDetentionDays
    );
    // This default is applied after counting, but counting already treats null the same as true,
    // so the result does not change.
    if (chargeOnHolidays == null) {
      chargeOnHolidays = Boolean.TRUE;
    }
  }

  /**
   * Clears earlier counts first, so a pair with a missing timestamp ends up with null counts and
   * is priced at zero rather than keeping stale values. All times are shifted to the IST zone, so
   * cut-off, day boundaries and Sunday checks use IST local time.
   */
  private void countBillableDetentionHoursAndDays() {
    primeBillableDetentionDays = null;
    podBillableDetentionDays = null;
    primeBillableDetentionHours = null;
    podBillableDetentionHours = null;
    if (podCheckInTimestamp != null && podCheckOutTimestamp != null) {
      final DateTime podEffectiveCheckIn =
          calculateEffectiveCheckInTime(podCheckInTimestamp.withZone(Constants.IST_ZONE));
      podBillableDetentionHours =
          countHours(podEffectiveCheckIn.withZone(Constants.IST_ZONE),
              podCheckOutTimestamp.withZone(Constants.IST_ZONE))
              .intValue();
      podBillableDetentionDays =
          countDays(podEffectiveCheckIn.withZone(Constants.IST_ZONE),
              podCheckOutTimestamp.withZone(Constants.IST_ZONE))
              .intValue();
    }
    if (primeCheckInTimestamp != null && primeCheckOutTimestamp != null) {
      final DateTime primeEffectiveCheckIn =
          calculateEffectiveCheckInTime(primeCheckInTimestamp.withZone(Constants.IST_ZONE));
      primeBillableDetentionHours = countHours(
          primeEffectiveCheckIn.withZone(Constants.IST_ZONE),
          primeCheckOutTimestamp.withZone(Constants.IST_ZONE)
      ).intValue();
      primeBillableDetentionDays =
          countDays(primeEffectiveCheckIn.withZone(Constants.IST_ZONE),
              primeCheckOutTimestamp.withZone(Constants.IST_ZONE)
          ).intValue();
    }
  }

  /**
   * A missing count or calculation type gives zero. FIXED_PER_HOUR with rate 100 and 5 hours gives
   * 500. SLAB_BASED_PER_HOUR charges all the hours at the rate of the single slab that contains
   * the hour count, or at zero if no slab does.
   */
  private BigDecimal doCalculateDetention(final Integer billableHours, final Integer billableDays) {
    if (billableHours == null || billableDays == null || calculationType == null) {
      return BigDecimal.ZERO;
    }
    switch (calculationType) {
      case FIXED_PER_HOUR:
        return rate.multiply(new BigDecimal(billableHours));
      case FIXED_PER_DAY:
        return rate.multiply(new BigDecimal(billableDays));
      case SLAB_BASED_PER_HOUR:
        final DetentionSlabDetail detentionSlabDetail = getSlab(billableHours);
        return detentionSlabDetail.getRates().multiply(new BigDecimal(billableHours));
      case SLAB_DAY_WISE:
        return calculateSlabbedChargesForDayWise(billableDays);
      case SLAB_FULL_HOURLY:
        return calculateSlabbedChargesForFullHourly(billableHours);
      default:
        return BigDecimal.ZERO;
    }
  }

  /**
   * Each slab whose start is at or below the day count adds its rate times the days inside it, and
   * an open or not-yet-reached end runs to the count. With slabs [0,2) at 10 and [2,open) at 20, 5
   * days give 2×10 + 3×20 = 80.
   */
  private BigDecimal calculateSlabbedChargesForDayWise(final int days) {
    BigDecimal calculatedCharge = BigDecimal.ZERO;
    slabDetails.sort(Comparator.comparing(DetentionSlabDetail::getFrom));
    for (final DetentionSlabDetail slab : slabDetails) {
      if (days >= slab.getFrom()) {
        final int daysForSlab = slab.getTo() != null && slab.getTo() <= days
            ? slab.getTo() - slab.getFrom()
            : days - slab.getFrom();
        calculatedCharge = calculatedCharge
            .add(slab.getRates().multiply(new BigDecimal(daysForSlab)));
      }
    }
    return calculatedCharge;
  }

  /**
   * Adds one flat rate for every slab whose start is strictly below the hour count, with no
   * multiplication by hours. Slabs starting at 0 (rate 50) and at 4 (rate 80) give 50 for 4 hours
   * and 130 for 5 hours.
   */
  private BigDecimal calculateSlabbedChargesForFullHourly(final int hours) {
    return slabDetails.stream()
        .sorted(Comparator.comparing(DetentionSlabDetail::getFrom))
        .filter(slab -> hours > slab.getFrom())
        .map(DetentionSlabDetail::getRates)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * Start is inclusive, end exclusive and a null end is open; the first match in current list
   * order wins. No match yields a zero-rate placeholder slab.
   */
  private DetentionSlabDetail getSlab(final Integer value) {
    return slabDetails.stream()
        .filter(slab -> slab.getFrom() <= value
            && (slab.getTo() == null || slab.getTo() > value))
        .findFirst()
        .orElse(DetentionSlabDetail.builder().rates(BigDecimal.ZERO).build());
  }

  /**
   * With cut-off 64,800,000 (18:00), a 19:30 check-in becomes the next day at dayStartMillis. It
   * then skips forward over Sundays and holidays, and the exclusion hours are added last.
   */
  private DateTime calculateEffectiveCheckInTime(final DateTime checkIn) {
    DateTime effectiveCheckIn = checkIn;
    if (0L != cutOffMillis && checkIn.getMillisOfDay() > cutOffMillis) {
      effectiveCheckIn = checkIn.plusDays(1).withMillisOfDay(dayStartMillis.intValue());
    }
    // Keep moving forward past consecutive Sundays and holidays
    while (effectiveCheckIn.isBefore(checkForSundaysAndHolidays(effectiveCheckIn))) {
      effectiveCheckIn = checkForSundaysAndHolidays(effectiveCheckIn);
    }
    return cwhExclusionHours == null ? effectiveCheckIn : effectiveCheckIn.plusHours(
        cwhExclusionHours);
  }

  /**
   * Holidays match on month and day only, so each listed date repeats every year. A shifted time
   * lands at day start, so the caller's loop catches runs such as a Sunday followed by a holiday.
   */
  private DateTime checkForSundaysAndHolidays(final DateTime checkIn) {
    if (!Boolean.FALSE.equals(chargeOnHolidays)){
      return checkIn;
    }else if (checkIn.getDayOfWeek() == DateTimeConstants.SUNDAY) {
      return checkIn.plusDays(1).withMillisOfDay(dayStartMillis.intValue());
    } else if (Constants.nationalHolidayInstances.stream()
        .anyMatch(date -> checkIn.getMonthOfYear() == date.getMonthOfYear()
          && checkIn.getDayOfMonth() == date.getDayOfMonth())) {
      return checkIn.plusDays(1).withMillisOfDay(dayStartMillis.intValue());
    }
    return checkIn;
  }

  /**
   * Rounds any part hour up, so 61 minutes count as 2 hours. A check-out at or before check-in
   * gives zero.
   */
  private BigDecimal countHours(final DateTime checkIn, final DateTime checkOut) {
    if (checkOut.isAfter(checkIn)) {
      final long millisDifference = checkOut.getMillis() - checkIn.getMillis();
      return new BigDecimal(millisDifference).divide(
          new BigDecimal(ContractProcessedDetailDto.MILLIS_IN_AN_HOUR.intValue()), 0, RoundingMode.UP);
    }
    return BigDecimal.ZERO;
  }

  /**
   * Counts calendar days inclusively: the same day gives 1, and 23:00 Monday to 01:00 Tuesday
   * gives 2.
   */
  private BigDecimal countDays(final DateTime checkIn, final DateTime checkOut) {
    if (checkOut.isAfter(checkIn)) {
      return new BigDecimal(Days.daysBetween(
          checkIn.withTimeAtStartOfDay().toInstant(),
          checkOut.withTimeAtStartOfDay().toInstant()
      ).getDays() + 1);
    }
    return BigDecimal.ZERO;
  }

  private void calculateChargeForMarketLoadedTrip() {
    actualDetentionCharges = manualDetentionCharges;
  }

  /**
   * Agrees with calculateCharges: market trips are chargeable even when marked NOT_APPLICABLE, and
   * a null applicability also returns true.
   */
  public boolean getDetentionChargeApplicability() {
    return TripSource.MARKET.equals(tripBook.getTripSource())
        || !DetentionApplicability.NOT_APPLICABLE.equals(applicability);
  }

  /**
   * Runs after insert and after update, and needs the trip book to already have an id.
   */
  @PostPersist
  @PostUpdate
  void setOwnerAssetId(){
    setOwnerAssetId(tripBook.getId().toString());
  }

  @Override
  public String toString() {
    return String.format("Id: %s, CwhId: %s, CwhCode: %s", getId(), cwhId, cwhCode);
  }

  /**
   * LOADING maps to LOADING, and every other warehouse type, including TOUCHING, maps to
   * UNLOADING. A null type leaves the activity unchanged.
   */
  public void setActivityType() {
    if (cwhType == null) {
      return;
    }
    activityType = ClientWarehouseType.LOADING.equals(cwhType)
        ? ClientWarehouseActivityType.LOADING
        : ClientWarehouseActivityType.UNLOADING;
  }

  /**
   * Unlike setActivityType, this never overwrites an existing activity. A missing warehouse type
   * is first inferred from the stop position: sequence 0 is loading and any other sequence is
   * unloading.
   */
  public void populateDefaultActivity() {
    if (activityType == null) {
      if (cwhType == null) {
        cwhType = sequence == 0 ? ClientWarehouseType.LOADING : ClientWarehouseType.UNLOADING;
      }
      switch (cwhType) {
        case LOADING:
          this.activityType = ClientWarehouseActivityType.LOADING;
          break;
        case UNLOADING:
        case TOUCHING:
          this.activityType = ClientWarehouseActivityType.UNLOADING;
          break;
      }
    }
  }
}
