/*
 * Static lookup tables that describe how pilot payouts are put together. They are keyed by
 * PilotPayoutTransactionType, by CategoryDto pairs of a ComponentCategory and a ComponentName, or
 * by PilotAppComponentName. txnTypeToDependentCategoriesMap lists the pairs each transaction type
 * is built from, and getReferenceTypes turns those pairs into ReferenceType values through
 * categoryToReferenceKeyMap. Other tables group pairs for the pilot app, limit which statuses may
 * be updated or approved, and list the pairs open to upload. Every field is filled once during
 * class initialisation in textual order, and the HOURLY pilot app groups read
 * txnTypeToCategoriesEligibleForUpload, so that field must stay declared above
 * txnTypeToPilotAppComponentMappingMap.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory.ARREARS;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory.DEDUCTION;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName.*;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus.FINANCE_APPROVED;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus.PET_HEAD_APPROVED;
import static com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus.PROCESSED;

/**
 * Holds only static members, so every table is shared by all callers in the JVM. The maps are
 * mutable HashMaps. Lists built with Arrays.asList are fixed-size: add or remove throws
 * UnsupportedOperationException, while set still writes through.
 */
public class PayoutV2Constants {

    /**
     * getReferenceTypes reads this table, so a pair added here brings in references only if
     * categoryToReferenceKeyMap has a key for it; every pair listed now has one. Types with no
     * entry, such as BONUS or the MONTHLY ones, get null from get. The double-brace form builds an
     * anonymous HashMap subclass whose initialiser runs the puts.
     */
    public static final Map<PilotPayoutTransactionType, List<CategoryDto>> txnTypeToDependentCategoriesMap = new HashMap<PilotPayoutTransactionType, List<CategoryDto>>() {{
        // 14 pairs. Traced through categoryToReferenceKeyMap: DUTY_HOURS gives PILOT_DUTY,
        // REST_HOURS gives DUTY_REST, DEDUCTION CASHBOOK gives DUTY_CASHBOOK_DEBIT, and
        // CARRY_FORWARD and OVERFLOW give their own references. The other nine give
        // PAYOUT_UPLOAD_COMPONENT, so getReferenceTypes(HOURLY) returns 14 entries with that one
        // repeated nine times.
        put(PilotPayoutTransactionType.HOURLY, Arrays.asList(
                new CategoryDto(ARREARS, DUTY_HOURS),
                new CategoryDto(ARREARS, REST_HOURS),
                new CategoryDto(DEDUCTION, CASHBOOK),
                new CategoryDto(ARREARS, CARRY_FORWARD),
                new CategoryDto(DEDUCTION, PENALTY),
                new CategoryDto(DEDUCTION, PAY_DAYS),
                new CategoryDto(DEDUCTION, PAY_RATE),
                new CategoryDto(DEDUCTION, ADJ_PSWT),
                new CategoryDto(DEDUCTION, CASHBOOK_MANUAL),
                new CategoryDto(ARREARS, PENALTY),
                new CategoryDto(ARREARS, PAY_DAYS),
                new CategoryDto(ARREARS, PAY_RATE),
                new CategoryDto(ARREARS, CASHBOOK_MANUAL),
                new CategoryDto(DEDUCTION, OVERFLOW)
                
        ));
        // INCENTIVE and RELAY share most entries. Only RELAY has the DORTAVIK_PILOT_BONUS,
        // DUTY_BONUS, FESTIVAL_DHAMAKA and PERFORMANCE_BONUS pairs. Only INCENTIVE has ADVANCE,
        // CASHBOOK, PENALTY, PERF, BONUS_EARNED, BONUS_LOST and MILEAGE_LOST.
        put(PilotPayoutTransactionType.INCENTIVE, Arrays.asList(
                new CategoryDto(ARREARS, ON_TIME_DUTY_REPORTING),
                new CategoryDto(ARREARS, BASE_PAYOUT),
                new CategoryDto(ARREARS, CITY_ALLOWANCE),
                new CategoryDto(ARREARS, HIRING_BONUS),
                new CategoryDto(ARREARS, TAT_ADHERENCE),
                new CategoryDto(ARREARS, NIGHT_DUTY),
                new CategoryDto(ARREARS, MILEAGE_ADHERENCE),
                new CategoryDto(ARREARS, FESTIVAL_INCENTIVE),
                new CategoryDto(ARREARS, COVID_BONUS),
                new CategoryDto(ARREARS, WEEKEND_INCENTIVE),
                new CategoryDto(ARREARS, UNS_BONUS),
                new CategoryDto(ARREARS, TOTAL_DISTANCE_DRIVEN),
                new CategoryDto(ARREARS, DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER),
                new CategoryDto(ARREARS, AVAILABILITY_BEFORE_ALLOCATED_REST),
                new CategoryDto(ARREARS, BEAT_EXTENSION),
                new CategoryDto(ARREARS, CARRY_FORWARD),
                new CategoryDto(DEDUCTION, OVERFLOW),
                new CategoryDto(ARREARS, DUTY_HARDSHIP),
                new CategoryDto(ARREARS, PER_DAY_HARDSHIP),
                new CategoryDto(ARREARS, CWH_BONUS),
                new CategoryDto(ARREARS, SECTION_HARDSHIP),
                new CategoryDto(ARREARS, SECTION_BONUS),
                new CategoryDto(DEDUCTION, LATE_REPORTING_PENALTY),
                new CategoryDto(DEDUCTION, VEHICLE_DENIAL_PENALTY),
                new CategoryDto(DEDUCTION, NOT_REPORTED),
                new CategoryDto(ARREARS, TYRE_CARE),
                new CategoryDto(DEDUCTION, SECURITY_DEPOSIT),
                new CategoryDto(DEDUCTION, ADVANCE),
                new CategoryDto(DEDUCTION, CASHBOOK),
                new CategoryDto(DEDUCTION, PENALTY),
                new CategoryDto(DEDUCTION, PERF),
                new CategoryDto(ARREARS, BONUS_EARNED),
                new CategoryDto(DEDUCTION, BONUS_LOST),
                new CategoryDto(DEDUCTION, CASHLESS),
                new CategoryDto(DEDUCTION, MILEAGE_LOST)
        ));
        // 36 pairs against 35 for INCENTIVE. The eight ARREARS and DEDUCTION bonus pairs, plus
        // DEDUCTION CASHLESS, all resolve to PAYOUT_UPLOAD_COMPONENT. That makes
        // getReferenceTypes(RELAY) repeat that reference nine times among its 36 entries, against
        // once for INCENTIVE.
        put(PilotPayoutTransactionType.RELAY, Arrays.asList(
                new CategoryDto(ARREARS, BASE_PAYOUT),
                new CategoryDto(ARREARS, CITY_ALLOWANCE),
                new CategoryDto(ARREARS, HIRING_BONUS),
                new CategoryDto(ARREARS, FESTIVAL_INCENTIVE),
                new CategoryDto(ARREARS, COVID_BONUS),
                new CategoryDto(ARREARS, WEEKEND_INCENTIVE),
                new CategoryDto(ARREARS, UNS_BONUS),
                new CategoryDto(ARREARS, TOTAL_DISTANCE_DRIVEN),
                new CategoryDto(ARREARS, DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER),
                new CategoryDto(ARREARS, AVAILABILITY_BEFORE_ALLOCATED_REST),
                new CategoryDto(ARREARS, BEAT_EXTENSION),
                new CategoryDto(ARREARS, ON_TIME_DUTY_REPORTING),
                new CategoryDto(ARREARS, TAT_ADHERENCE),
                new CategoryDto(ARREARS, NIGHT_DUTY),
                new CategoryDto(ARREARS, MILEAGE_ADHERENCE),
                new CategoryDto(ARREARS, DORTAVIK_PILOT_BONUS),
                new CategoryDto(ARREARS, DUTY_BONUS),
                new CategoryDto(ARREARS, FESTIVAL_DHAMAKA),
                new CategoryDto(ARREARS, PERFORMANCE_BONUS),
                new CategoryDto(DEDUCTION, DORTAVIK_PILOT_BONUS),
                new CategoryDto(DEDUCTION, DUTY_BONUS),
                new CategoryDto(DEDUCTION, FESTIVAL_DHAMAKA),
                new CategoryDto(DEDUCTION, PERFORMANCE_BONUS),
                new CategoryDto(ARREARS, CARRY_FORWARD),
                new CategoryDto(DEDUCTION, OVERFLOW),
                new CategoryDto(ARREARS, DUTY_HARDSHIP),
                new CategoryDto(ARREARS, PER_DAY_HARDSHIP),
                new CategoryDto(ARREARS, CWH_BONUS),
                new CategoryDto(ARREARS, SECTION_HARDSHIP),
                new CategoryDto(ARREARS, SECTION_BONUS),
                new CategoryDto(DEDUCTION, LATE_REPORTING_PENALTY),
                new CategoryDto(DEDUCTION, VEHICLE_DENIAL_PENALTY),
                new CategoryDto(DEDUCTION, NOT_REPORTED),
                new CategoryDto(ARREARS, TYRE_CARE),
                new CategoryDto(DEDUCTION, SECURITY_DEPOSIT),
                new CategoryDto(DEDUCTION, CASHLESS)

        ));
    }};

    /**
     * Both pairs are also members of the PERFORMANCE_INCENTIVE group in
     * componentNameToCategoryMapping and of the RELAY DUTY_BONUS group. A contains check on this
     * plain list matches only when CategoryDto equality compares category and name.
     */
    public static final List<CategoryDto> performanceIncentiveExcludedCategory = Arrays.asList(
            new CategoryDto(ARREARS, AVAILABILITY_BEFORE_ALLOCATED_REST),
            new CategoryDto(ARREARS, DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER)
    );

    /**
     * One list of ReferenceType per pair. getReferenceTypes looks pairs up with instances taken
     * from other lists, never these key objects, so a hit needs CategoryDto's equals and hashCode
     * to match on category and name. Each list holds one value now, but getReferenceTypes adds the
     * whole list, so a second value would add a second reference for that pair.
     */
    public static final Map<CategoryDto,List<ReferenceType>> categoryToReferenceKeyMap = new HashMap<CategoryDto,List<ReferenceType>>(){{
        // DUTY_HOURS and REST_HOURS map to PILOT_DUTY and DUTY_REST, the two references
        // txnTypeToBareMinimumReferencesMap requires for HOURLY.
        put(new CategoryDto(ARREARS,DUTY_HOURS),Arrays.asList(ReferenceType.PILOT_DUTY));
        put(new CategoryDto(ARREARS,REST_HOURS),Arrays.asList(ReferenceType.DUTY_REST));
        // Many pairs share PAYOUT_UPLOAD_COMPONENT, so the reference type alone does not identify
        // the pair; a caller needs the CategoryDto as well.
        put(new CategoryDto(ARREARS,PENALTY),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,CASHBOOK_MANUAL),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,PAY_DAYS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,PAY_RATE),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        // DEDUCTION CASHBOOK is the only pair that resolves to DUTY_CASHBOOK_DEBIT; both
        // CASHBOOK_MANUAL pairs go to PAYOUT_UPLOAD_COMPONENT instead.
        put(new CategoryDto(DEDUCTION,CASHBOOK),Arrays.asList(ReferenceType.DUTY_CASHBOOK_DEBIT));
        put(new CategoryDto(DEDUCTION,CASHBOOK_MANUAL),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,CARRY_FORWARD),Arrays.asList(ReferenceType.CARRY_FORWARD));
        put(new CategoryDto(DEDUCTION,PENALTY),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION,PAY_DAYS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION,PAY_RATE),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION,ADJ_PSWT),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION,OVERFLOW),Arrays.asList(ReferenceType.OVERFLOW));
        // The TAT, on-time reporting, night duty and mileage pairs map to references whose names
        // differ from the component names. These four plus UNS_BONUS make up the tripIncentives
        // set.
        put(new CategoryDto(ARREARS,TAT_ADHERENCE),Arrays.asList(ReferenceType.INCENTIVE_TAT));
        put(new CategoryDto(ARREARS,ON_TIME_DUTY_REPORTING),Arrays.asList(ReferenceType.INCENTIVE_ON_TIME_REPORT));
        put(new CategoryDto(ARREARS,NIGHT_DUTY),Arrays.asList(ReferenceType.INCENTIVE_NIGHT_ALLOWANCE));
        put(new CategoryDto(ARREARS,MILEAGE_ADHERENCE),Arrays.asList(ReferenceType.INCENTIVE_MILEAGE));
        put(new CategoryDto(ARREARS,BASE_PAYOUT),Arrays.asList(ReferenceType.BASE_PAYOUT));
        put(new CategoryDto(ARREARS,CITY_ALLOWANCE),Arrays.asList(ReferenceType.CITY_ALLOWANCE));
        put(new CategoryDto(ARREARS,HIRING_BONUS),Arrays.asList(ReferenceType.HIRING_BONUS));
        put(new CategoryDto(ARREARS,FESTIVAL_INCENTIVE),Arrays.asList(ReferenceType.FESTIVAL_INCENTIVE));
        put(new CategoryDto(ARREARS,COVID_BONUS),Arrays.asList(ReferenceType.COVID_BONUS));
        put(new CategoryDto(ARREARS,WEEKEND_INCENTIVE),Arrays.asList(ReferenceType.WEEKEND_INCENTIVE));
        put(new CategoryDto(ARREARS,UNS_BONUS),Arrays.asList(ReferenceType.UNS_BONUS));
        put(new CategoryDto(ARREARS,TOTAL_DISTANCE_DRIVEN),Arrays.asList(ReferenceType.TOTAL_DISTANCE_DRIVEN));
        put(new CategoryDto(ARREARS,DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER),Arrays.asList(ReferenceType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER));
        put(new CategoryDto(ARREARS,AVAILABILITY_BEFORE_ALLOCATED_REST),Arrays.asList(ReferenceType.AVAILABILITY_BEFORE_ALLOCATED_REST));
        put(new CategoryDto(ARREARS,BEAT_EXTENSION),Arrays.asList(ReferenceType.BEAT_EXTENSION));
        put(new CategoryDto(ARREARS,DUTY_HARDSHIP),Arrays.asList(ReferenceType.DUTY_HARDSHIP));
        put(new CategoryDto(ARREARS,PER_DAY_HARDSHIP),Arrays.asList(ReferenceType.PER_DAY_HARDSHIP));
        put(new CategoryDto(ARREARS,CWH_BONUS),Arrays.asList(ReferenceType.CWH_BONUS));
        // The four bonus components map to PAYOUT_UPLOAD_COMPONENT under both ARREARS and
        // DEDUCTION. Both keys are needed because RELAY lists each component under both
        // categories, and the lookup includes the category.
        put(new CategoryDto(DEDUCTION,DORTAVIK_PILOT_BONUS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION,DUTY_BONUS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION,FESTIVAL_DHAMAKA),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION,PERFORMANCE_BONUS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,DORTAVIK_PILOT_BONUS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,DUTY_BONUS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,FESTIVAL_DHAMAKA),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,PERFORMANCE_BONUS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(ARREARS,SECTION_HARDSHIP),Arrays.asList(ReferenceType.SECTION_HARDSHIP));
        put(new CategoryDto(ARREARS,SECTION_BONUS),Arrays.asList(ReferenceType.SECTION_BONUS));
        // LATE_REPORTING and VEHICLE_DENIAL, reached from these DEDUCTION pairs, are members of
        // dutyIncentives.
        put(new CategoryDto(DEDUCTION, LATE_REPORTING_PENALTY),Arrays.asList(ReferenceType.LATE_REPORTING));
        put(new CategoryDto(DEDUCTION, VEHICLE_DENIAL_PENALTY),Arrays.asList(ReferenceType.VEHICLE_DENIAL));
        put(new CategoryDto(DEDUCTION, NOT_REPORTED),Arrays.asList(ReferenceType.NOT_REPORTED));
        put(new CategoryDto(ARREARS, TYRE_CARE),Arrays.asList(ReferenceType.TYRE_CARE));
        put(new CategoryDto(DEDUCTION, SECURITY_DEPOSIT),Arrays.asList(ReferenceType.SECURITY_DEPOSIT));
        put(new CategoryDto(DEDUCTION, ADVANCE),Arrays.asList(ReferenceType.ADVANCE));
        put(new CategoryDto(DEDUCTION, PERF),Arrays.asList(ReferenceType.PERF));
        put(new CategoryDto(ARREARS, BONUS_EARNED),Arrays.asList(ReferenceType.BONUS_EARNED));
        put(new CategoryDto(DEDUCTION, BONUS_LOST),Arrays.asList(ReferenceType.BONUS_LOST));
        // DEDUCTION CASHLESS goes to PAYOUT_UPLOAD_COMPONENT, not to a reference of its own.
        put(new CategoryDto(DEDUCTION, CASHLESS),Arrays.asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT));
        put(new CategoryDto(DEDUCTION, MILEAGE_LOST),Arrays.asList(ReferenceType.MILEAGE_LOST));

    }};

    /**
     * Minimum reference types needed per txn type
     */
    public static final Map<PilotPayoutTransactionType,List<ReferenceType>> txnTypeToBareMinimumReferencesMap = new HashMap<PilotPayoutTransactionType, List<ReferenceType>>(){{
        // Only HOURLY has an entry, so get for INCENTIVE, RELAY or any other type returns null
        // rather than an empty list. The two values are the references of ARREARS DUTY_HOURS and
        // REST_HOURS.
        put(PilotPayoutTransactionType.HOURLY,Arrays.asList(ReferenceType.PILOT_DUTY,ReferenceType.DUTY_REST));
    }};

    /**
     * These references types must be shown on Payout display screen
     */
    public static final Map<PilotPayoutTransactionType,List<String>> txnTypeToReferenceTypesForDisplayForRelay = new HashMap<PilotPayoutTransactionType, List<String>>(){{
        // Values are enum names as String, produced by name(), so they match strings: comparing
        // one with a ReferenceType through equals gives false. Keys include HOURLY and INCENTIVE
        // as well as RELAY.
        put(PilotPayoutTransactionType.HOURLY,Arrays.asList(ReferenceType.PILOT_DUTY.name(),ReferenceType.DUTY_REST.name()));
        // RELAY and INCENTIVE each hold only BASE_PAYOUT, the reference of ARREARS BASE_PAYOUT.
        put(PilotPayoutTransactionType.RELAY,Arrays.asList(ReferenceType.BASE_PAYOUT.name()));
        put(PilotPayoutTransactionType.INCENTIVE,Arrays.asList(ReferenceType.BASE_PAYOUT.name()));
    }};

    /**
     * Statuses per txn type that are eligible for update
     */
    public static final Map<PilotPayoutTransactionType,List<PilotPayoutStatus>> txnToStatusesEligibleForUpdateMap = new HashMap<PilotPayoutTransactionType, List<PilotPayoutStatus>>(){{
        // Each of the three types allows the same two statuses, NEW and INCOMPLETE. HOURLY lists
        // them in the other order, which matters only to code that reads position.
        put(PilotPayoutTransactionType.HOURLY, Arrays.asList(PilotPayoutStatus.INCOMPLETE, PilotPayoutStatus.NEW));
        put(PilotPayoutTransactionType.INCENTIVE, Arrays.asList(PilotPayoutStatus.NEW, PilotPayoutStatus.INCOMPLETE));
        put(PilotPayoutTransactionType.RELAY, Arrays.asList(PilotPayoutStatus.NEW, PilotPayoutStatus.INCOMPLETE));
    }};

    /**
     * Adds PET_APPROVED and PET_HEAD_APPROVED to the statuses of
     * txnToStatusesEligibleForUpdateMap. All three types hold the same four statuses in differing
     * order, and any other type gets null.
     */
    public static final Map<PilotPayoutTransactionType,List<PilotPayoutStatus>> txnToStatusesEligibleFromExcelUpdateMap = new HashMap<PilotPayoutTransactionType, List<PilotPayoutStatus>>(){{
        put(PilotPayoutTransactionType.HOURLY,Arrays.asList(PilotPayoutStatus.INCOMPLETE,PilotPayoutStatus.NEW,PilotPayoutStatus.PET_APPROVED,PilotPayoutStatus.PET_HEAD_APPROVED));
        put(PilotPayoutTransactionType.INCENTIVE,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.INCOMPLETE,PilotPayoutStatus.PET_APPROVED,PilotPayoutStatus.PET_HEAD_APPROVED));
        put(PilotPayoutTransactionType.RELAY,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.PET_APPROVED,PilotPayoutStatus.INCOMPLETE,PilotPayoutStatus.PET_HEAD_APPROVED));
    }};

    /**
     * Maps a txn to the categorys and its corresponding components that can be uploaded
     */
    public static final Map<PilotPayoutTransactionType,List<CategoryDto>> txnTypeToCategoriesEligibleForUpload = new HashMap<PilotPayoutTransactionType, List<CategoryDto>>(){{
       // 13 pairs, 5 DEDUCTION and 8 ARREARS. The HOURLY ALLOWANCES and OTHER_DEDUCTIONS groups in
       // txnTypeToPilotAppComponentMappingMap are copied from this list once at class
       // initialisation. A source edit here therefore moves pairs in those groups too, but a later
       // set on this list at run time does not reach the copies.
       put(PilotPayoutTransactionType.HOURLY, Arrays.asList(
               new CategoryDto(DEDUCTION,CASHBOOK_MANUAL),
               new CategoryDto(DEDUCTION,PENALTY),
               new CategoryDto(DEDUCTION,PAY_DAYS),
               new CategoryDto(DEDUCTION,PAY_RATE),
               new CategoryDto(DEDUCTION,ADJ_PSWT),

               new CategoryDto(ARREARS,PENALTY),
               new CategoryDto(ARREARS,PAY_DAYS),
               new CategoryDto(ARREARS,PAY_RATE),
               new CategoryDto(ARREARS,CASHBOOK_MANUAL),
               new CategoryDto(ARREARS,ON_TIME_DUTY_REPORTING),
               new CategoryDto(ARREARS,TAT_ADHERENCE),
               new CategoryDto(ARREARS,NIGHT_DUTY),
               new CategoryDto(ARREARS,MILEAGE_ADHERENCE)
       ));
       // 35 pairs. INCENTIVE holds the same pairs with only HIRING_BONUS and CWH_BONUS swapped in
       // order, so keeping the two types alike means editing both lists.
       put(PilotPayoutTransactionType.RELAY, Arrays.asList(
               new CategoryDto(ARREARS, BASE_PAYOUT),
               new CategoryDto(ARREARS, BEAT_EXTENSION),
               new CategoryDto(ARREARS, COVID_BONUS),
               new CategoryDto(ARREARS, NIGHT_DUTY),
               new CategoryDto(ARREARS, ON_TIME_DUTY_REPORTING),
               new CategoryDto(ARREARS, TAT_ADHERENCE),
               new CategoryDto(ARREARS, MILEAGE_ADHERENCE),
               new CategoryDto(ARREARS, TOTAL_DISTANCE_DRIVEN),
               new CategoryDto(ARREARS, UNS_BONUS),
               new CategoryDto(ARREARS, AVAILABILITY_BEFORE_ALLOCATED_REST),
               new CategoryDto(ARREARS, CITY_ALLOWANCE),
               new CategoryDto(ARREARS, CWH_BONUS),
               new CategoryDto(ARREARS, HIRING_BONUS),
               new CategoryDto(ARREARS, DUTY_HARDSHIP),
               new CategoryDto(ARREARS, PER_DAY_HARDSHIP),
               new CategoryDto(ARREARS,TYRE_CARE),
               
               new CategoryDto(DEDUCTION,PERF),
               new CategoryDto(DEDUCTION,ADVANCE),
               new CategoryDto(DEDUCTION,CASHBOOK),
               new CategoryDto(DEDUCTION,CASHBOOK_MANUAL),
               new CategoryDto(DEDUCTION,PENALTY),

               new CategoryDto(DEDUCTION,BONUS_LOST),
               new CategoryDto(ARREARS,BONUS_EARNED),
               new CategoryDto(DEDUCTION,CASHLESS),
               new CategoryDto(ARREARS, FESTIVAL_INCENTIVE),
               new CategoryDto(ARREARS, WEEKEND_INCENTIVE),
               new CategoryDto(DEDUCTION, OVERFLOW),
               new CategoryDto(ARREARS, SECTION_HARDSHIP),
               new CategoryDto(ARREARS, SECTION_BONUS),
               
               new CategoryDto(DEDUCTION, LATE_REPORTING_PENALTY),
               new CategoryDto(DEDUCTION, VEHICLE_DENIAL_PENALTY),
               new CategoryDto(DEDUCTION, NOT_REPORTED),
               new CategoryDto(ARREARS,DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER),
               new CategoryDto(DEDUCTION, SECURITY_DEPOSIT),
               new CategoryDto(DEDUCTION,MILEAGE_LOST)
       ));
       // Same 35 pairs as RELAY, which lists HIRING_BONUS and CWH_BONUS the other way round.
       put(PilotPayoutTransactionType.INCENTIVE, Arrays.asList(
               new CategoryDto(ARREARS, BASE_PAYOUT),
               new CategoryDto(ARREARS, BEAT_EXTENSION),
               new CategoryDto(ARREARS, COVID_BONUS),
               new CategoryDto(ARREARS, NIGHT_DUTY),
               new CategoryDto(ARREARS, ON_TIME_DUTY_REPORTING),
               new CategoryDto(ARREARS, TAT_ADHERENCE),
               new CategoryDto(ARREARS, MILEAGE_ADHERENCE),
               new CategoryDto(ARREARS, TOTAL_DISTANCE_DRIVEN),
               new CategoryDto(ARREARS, UNS_BONUS),
               new CategoryDto(ARREARS, AVAILABILITY_BEFORE_ALLOCATED_REST),
               new CategoryDto(ARREARS, CITY_ALLOWANCE),
               new CategoryDto(ARREARS, HIRING_BONUS),
               new CategoryDto(ARREARS, CWH_BONUS),
               new CategoryDto(ARREARS, DUTY_HARDSHIP),
               new CategoryDto(ARREARS, PER_DAY_HARDSHIP),
               new CategoryDto(ARREARS,TYRE_CARE),
               new CategoryDto(DEDUCTION,PERF),
               new CategoryDto(DEDUCTION,ADVANCE),
               new CategoryDto(DEDUCTION,CASHBOOK),
               new CategoryDto(DEDUCTION,CASHBOOK_MANUAL),
               new CategoryDto(DEDUCTION,PENALTY),
               new CategoryDto(DEDUCTION,BONUS_LOST),
               new CategoryDto(ARREARS,BONUS_EARNED),
               new CategoryDto(DEDUCTION,CASHLESS),
               new CategoryDto(ARREARS, FESTIVAL_INCENTIVE),
               new CategoryDto(ARREARS, WEEKEND_INCENTIVE),
               new CategoryDto(DEDUCTION, OVERFLOW),
               new CategoryDto(ARREARS, SECTION_HARDSHIP),
               new CategoryDto(ARREARS, SECTION_BONUS),
               
               new CategoryDto(DEDUCTION, LATE_REPORTING_PENALTY),
               new CategoryDto(DEDUCTION, VEHICLE_DENIAL_PENALTY),
               new CategoryDto(DEDUCTION, NOT_REPORTED),
               new CategoryDto(ARREARS,DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER),
               new CategoryDto(DEDUCTION, SECURITY_DEPOSIT),
               new CategoryDto(DEDUCTION,MILEAGE_LOST)
       ));
    }};

    /**
     * Maps a txn type to its statuses for approvals
     */
    public static final Map<PilotPayoutTransactionType,List<PilotPayoutStatus>> txnToStatusesForApprovalMap = new HashMap<PilotPayoutTransactionType, List<PilotPayoutStatus>>(){{
        // MONTHLY_TRANSACTION_1 and BONUS have no PET_HEAD_APPROVED, and MONTHLY_TRANSACTION_2 has
        // no HOLD either.
        put(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.AUTO_HOLD,PilotPayoutStatus.PET_APPROVED,PilotPayoutStatus.FINANCE_APPROVED,PilotPayoutStatus.PROCESSED,PilotPayoutStatus.HOLD));
        put(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.AUTO_HOLD,PilotPayoutStatus.PET_APPROVED,PilotPayoutStatus.FINANCE_APPROVED,PilotPayoutStatus.PROCESSED));
        put(PilotPayoutTransactionType.BONUS,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.AUTO_HOLD,PilotPayoutStatus.PET_APPROVED,PilotPayoutStatus.FINANCE_APPROVED,PilotPayoutStatus.PROCESSED,PilotPayoutStatus.HOLD));
        // HOURLY, INCENTIVE and RELAY carry all seven statuses. These include PET_HEAD_APPROVED,
        // which processedStatuses groups with FINANCE_APPROVED and PROCESSED.
        put(PilotPayoutTransactionType.HOURLY,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.AUTO_HOLD, PilotPayoutStatus.PET_APPROVED, PilotPayoutStatus.PET_HEAD_APPROVED, PilotPayoutStatus.FINANCE_APPROVED,PilotPayoutStatus.PROCESSED, PilotPayoutStatus.HOLD));
        put(PilotPayoutTransactionType.INCENTIVE,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.AUTO_HOLD, PilotPayoutStatus.PET_APPROVED, PilotPayoutStatus.PET_HEAD_APPROVED, PilotPayoutStatus.FINANCE_APPROVED,PilotPayoutStatus.PROCESSED, PilotPayoutStatus.HOLD));
        put(PilotPayoutTransactionType.RELAY,Arrays.asList(PilotPayoutStatus.NEW,PilotPayoutStatus.AUTO_HOLD, PilotPayoutStatus.PET_APPROVED, PilotPayoutStatus.PET_HEAD_APPROVED, PilotPayoutStatus.FINANCE_APPROVED,PilotPayoutStatus.PROCESSED, PilotPayoutStatus.HOLD));
    }};

    /**
     * Components shown on pilot app per txn type
     */
    public static final Map<PilotPayoutTransactionType,Map<PilotAppComponentName,List<CategoryDto>>> txnTypeToPilotAppComponentMappingMap = new HashMap<PilotPayoutTransactionType, Map<PilotAppComponentName, List<CategoryDto>>>(){{
        // Groups for HOURLY. INCENTIVE has no entry in this map, so get returns null for it.
        put(PilotPayoutTransactionType.HOURLY,new HashMap<PilotAppComponentName,List<CategoryDto>>(){{
            put(PilotAppComponentName.DUTY,Arrays.asList(new CategoryDto(ARREARS,DUTY_HOURS)));
            put(PilotAppComponentName.REST,Arrays.asList(new CategoryDto(ARREARS,REST_HOURS)));
            put(PilotAppComponentName.CARRY_FORWARD,Arrays.asList(new CategoryDto(ARREARS,CARRY_FORWARD)));
            put(PilotAppComponentName.OVERFLOW,Arrays.asList(new CategoryDto(DEDUCTION,OVERFLOW)));
            // All four CASHBOOK and CASHBOOK_MANUAL pairs sit in this one group. The two filtered
            // groups below drop CASHBOOK_MANUAL, which keeps those pairs from appearing twice.
            put(PilotAppComponentName.CASHBOOK,Arrays.asList(new CategoryDto(ARREARS,CASHBOOK),new CategoryDto(DEDUCTION,CASHBOOK),
                    new CategoryDto(ARREARS,CASHBOOK_MANUAL),new CategoryDto(DEDUCTION,CASHBOOK_MANUAL)));
            // Derived rather than listed: keeps the HOURLY upload pairs whose category reports
            // isAddComponent true. Trace: of the 13 upload pairs, both CASHBOOK_MANUAL pairs are
            // dropped, and the other 11 split between this group and OTHER_DEDUCTIONS, each pair
            // landing in exactly one. If the upload table were declared below this map, it would
            // still be null here and class initialisation would fail with a NullPointerException.
            put(PilotAppComponentName.ALLOWANCES,txnTypeToCategoriesEligibleForUpload.get(PilotPayoutTransactionType.HOURLY)
                    .stream()
                    .filter(x -> x.getCategory().isAddComponent() && !x.getName().equals(CASHBOOK_MANUAL))
                    .collect(Collectors.toList())
            );
            // The exact complement of ALLOWANCES over the same upload list, again without
            // CASHBOOK_MANUAL, so the two groups never share a pair.
            put(PilotAppComponentName.OTHER_DEDUCTIONS,txnTypeToCategoriesEligibleForUpload.get(PilotPayoutTransactionType.HOURLY)
                    .stream()
                    .filter(x -> !x.getCategory().isAddComponent() && !x.getName().equals(CASHBOOK_MANUAL))
                    .collect(Collectors.toList())
            );
        }});
        // Some keys share names with ComponentName values, such as DORTAVIK_PILOT_BONUS and
        // DUTY_BONUS. The categories under them are other ARREARS components, not the categories
        // of the same name.
        put(PilotPayoutTransactionType.RELAY,new HashMap<PilotAppComponentName,List<CategoryDto>>(){{
            // Groups for RELAY. Several keys reuse ComponentName spellings, but lookups here are
            // by PilotAppComponentName.
            put(PilotAppComponentName.BASE_PAYOUT,Arrays.asList(new CategoryDto(ARREARS,BASE_PAYOUT)));
            // Holds ARREARS OTHERS, a pair that no other table in this class lists.
            put(PilotAppComponentName.DORTAVIK_PILOT_BONUS,Arrays.asList(new CategoryDto(ARREARS, HIRING_BONUS),new CategoryDto(ARREARS, OTHERS)));
            // 12 ARREARS pairs, including both pairs in performanceIncentiveExcludedCategory.
            put(PilotAppComponentName.DUTY_BONUS,Arrays.asList(
                    new CategoryDto(ARREARS, DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER),
                    new CategoryDto(ARREARS, WEEKEND_INCENTIVE),
                    new CategoryDto(ARREARS, NIGHT_DUTY),
                    new CategoryDto(ARREARS, BEAT_EXTENSION),
                    new CategoryDto(ARREARS, SECTION_HARDSHIP),
                    new CategoryDto(ARREARS, SECTION_BONUS),
                    new CategoryDto(ARREARS, TOTAL_DISTANCE_DRIVEN),
                    new CategoryDto(ARREARS, CITY_ALLOWANCE),
                    new CategoryDto(ARREARS, ON_TIME_DUTY_REPORTING),
                    new CategoryDto(ARREARS, DUTY_HARDSHIP),
                    new CategoryDto(ARREARS, PER_DAY_HARDSHIP),
                    new CategoryDto(ARREARS, AVAILABILITY_BEFORE_ALLOCATED_REST)));
            put(PilotAppComponentName.FESTIVAL_DHAMAKA,Arrays.asList(new CategoryDto(ARREARS, FESTIVAL_INCENTIVE)));
            // Three ARREARS pairs, all of which also sit in componentNameToCategoryMapping's
            // PERFORMANCE_INCENTIVE group.
            put(PilotAppComponentName.PERFORMANCE_BONUS,Arrays.asList(
                    new CategoryDto(ARREARS, TAT_ADHERENCE),
                    new CategoryDto(ARREARS, MILEAGE_ADHERENCE),
                    new CategoryDto(ARREARS, UNS_BONUS)));
            put(PilotAppComponentName.COVID_BONUS,Arrays.asList(new CategoryDto(ARREARS, COVID_BONUS)));
            put(PilotAppComponentName.TYRE_CARE,Arrays.asList(new CategoryDto(ARREARS, TYRE_CARE)));
            put(PilotAppComponentName.CWH_BONUS,Arrays.asList(new CategoryDto(ARREARS, CWH_BONUS)));
            // PENALTY here groups the three reporting penalties. componentNameToCategoryMapping
            // maps the same key to DEDUCTION PENALTY alone, which this map places under
            // DEDUCTIONS.
            put(PilotAppComponentName.PENALTY,Arrays.asList(
                    new CategoryDto(DEDUCTION,LATE_REPORTING_PENALTY),
                    new CategoryDto(DEDUCTION,VEHICLE_DENIAL_PENALTY),
                    new CategoryDto(DEDUCTION,NOT_REPORTED)));
            put(PilotAppComponentName.DEDUCTIONS,Arrays.asList(new CategoryDto(DEDUCTION,ADVANCE),
                    new CategoryDto(DEDUCTION,PERF),
                    new CategoryDto(DEDUCTION,PENALTY)
            ));
            // Puts ARREARS BONUS_EARNED and DEDUCTION BONUS_LOST in one group, so it holds pairs
            // of both categories.
            put(PilotAppComponentName.JIMMEDARI_BONUS,Arrays.asList(
                    new CategoryDto(ARREARS,BONUS_EARNED),
                    new CategoryDto(DEDUCTION, BONUS_LOST)
            ));
            // Same two pairs as WALLET_SETTLEMENT in componentNameToCategoryMapping and as
            // getAdjustmentComponent.
            put(PilotAppComponentName.TRIP_EXPENSE_ADJUSTMENT,Arrays.asList(
                    new CategoryDto(DEDUCTION,CASHBOOK),
                    new CategoryDto(DEDUCTION,CASHLESS)
            ));
            put(PilotAppComponentName.SECURITY_DEDUCTIONS, Arrays.asList(
                    new CategoryDto(DEDUCTION, SECURITY_DEPOSIT)
            ));
            // MILEAGE_LOST is a key of both grouping maps, with the same single DEDUCTION pair in
            // each.
            put(PilotAppComponentName.MILEAGE_LOST, Arrays.asList(new CategoryDto(DEDUCTION,MILEAGE_LOST)));
        }});
    }};

 
    /**
     * Returns a new fixed-size list on each call. PENALTY and SECURITY_DEDUCTIONS are keys of both
     * grouping maps, and DEDUCTIONS is a key only of the RELAY pilot app map. WALLET_SETTLEMENT
     * and PERF are keys only of componentNameToCategoryMapping.
     */
    public static List<PilotAppComponentName> adjustmentComponent(){
        return Arrays.asList(PilotAppComponentName.PENALTY
                ,PilotAppComponentName.WALLET_SETTLEMENT
                ,PilotAppComponentName.DEDUCTIONS
                ,PilotAppComponentName.SECURITY_DEDUCTIONS
                ,PilotAppComponentName.PERF);
    }

    /**
     * These are the three statuses that follow PET_APPROVED in the HOURLY, INCENTIVE and RELAY
     * approval lists, leaving out HOLD. The method returns a new list on each call.
     */
    public static List<PilotPayoutStatus> processedStatuses() {
        return Arrays.asList(
                PET_HEAD_APPROVED,FINANCE_APPROVED,PROCESSED
        );
    }

    /**
     * The same three components that have keys in componentNameToScreenRedirectionMapping. A
     * component added here without a key there makes that map's get return null.
     */
    public static List<PilotAppComponentName> redirectionAllowedComponent() {
        return Arrays.asList(
            PilotAppComponentName.WALLET_SETTLEMENT,
            PilotAppComponentName.SECURITY_DEDUCTIONS,
            PilotAppComponentName.BASE_EARNING
        );
    }
    /**
     * Fixed text per component. The keys are exactly those returned by
     * redirectionAllowedComponent.
     */
    public static final Map<PilotAppComponentName, String> componentNameToScreenRedirectionMapping = new HashMap<PilotAppComponentName, String>(){{
        put(PilotAppComponentName.BASE_EARNING, "BASE EARNING");
        put(PilotAppComponentName.WALLET_SETTLEMENT,"CASHLESS WALLET");
        put(PilotAppComponentName.SECURITY_DEDUCTIONS,"SECURITY DEDUCTIONS");
    }};
    /**
     * A second grouping of pairs, not split by transaction type and separate from
     * txnTypeToPilotAppComponentMappingMap. Keys such as PENALTY occur in both maps with different
     * contents, so a change to one grouping is not reflected in the other.
     */
    public static final Map<PilotAppComponentName,List<CategoryDto>> componentNameToCategoryMapping = new HashMap<PilotAppComponentName, List<CategoryDto>>(){{
        // BASE_EARNING is also one of the three components in redirectionAllowedComponent.
        put(PilotAppComponentName.BASE_EARNING, Arrays.asList(
                new CategoryDto(ARREARS,BASE_PAYOUT),
                new CategoryDto(ARREARS, DUTY_HARDSHIP),
                new CategoryDto(ARREARS, PER_DAY_HARDSHIP),
                new CategoryDto(ARREARS, TOTAL_DISTANCE_DRIVEN),
                new CategoryDto(ARREARS, BEAT_EXTENSION)
        ));
        // Unlike the HOURLY ALLOWANCES group, this list is written out by hand, not filtered from
        // the upload table.
        put(PilotAppComponentName.ALLOWANCES,Arrays.asList(
                new CategoryDto(ARREARS,CITY_ALLOWANCE),
                new CategoryDto(ARREARS,COVID_BONUS),
                new CategoryDto(ARREARS,CWH_BONUS),
                new CategoryDto(ARREARS,SECTION_HARDSHIP),
                new CategoryDto(ARREARS,SECTION_BONUS)
        ));
        put(PilotAppComponentName.DUTY_INCENTIVE, Arrays.asList(
                new CategoryDto(ARREARS,FESTIVAL_INCENTIVE),
                new CategoryDto(ARREARS,MILEAGE_ADHERENCE),
                new CategoryDto(ARREARS,NIGHT_DUTY),
                new CategoryDto(ARREARS,WEEKEND_INCENTIVE),
                new CategoryDto(ARREARS,TYRE_CARE),
                new CategoryDto(ARREARS, HIRING_BONUS),
                new CategoryDto(ARREARS, BONUS_EARNED)
        ));
        // Includes both pairs listed in performanceIncentiveExcludedCategory.
        put(PilotAppComponentName.PERFORMANCE_INCENTIVE, Arrays.asList(
                new CategoryDto(ARREARS, DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER),
                new CategoryDto(ARREARS, AVAILABILITY_BEFORE_ALLOCATED_REST),
                new CategoryDto(ARREARS, ON_TIME_DUTY_REPORTING),
                new CategoryDto(ARREARS, TAT_ADHERENCE),
                new CategoryDto(ARREARS, UNS_BONUS)
        ));
        // Collections.singletonList gives an immutable one-element list, so even set throws here,
        // unlike the Arrays.asList entries.
        put(PilotAppComponentName.LATE_REPORTING,Collections.singletonList(new CategoryDto(DEDUCTION,LATE_REPORTING_PENALTY)));
        put(PilotAppComponentName.VEHICLE_DENIAL,Collections.singletonList(new CategoryDto(DEDUCTION,VEHICLE_DENIAL_PENALTY)));
        put(PilotAppComponentName.NOT_REPORTED,Collections.singletonList(new CategoryDto(DEDUCTION,NOT_REPORTED)));
        put(PilotAppComponentName.ADVANCE,Collections.singletonList(new CategoryDto(DEDUCTION,ADVANCE)));
        put(PilotAppComponentName.PENALTY,Collections.singletonList(new CategoryDto(DEDUCTION,PENALTY)));
        put(PilotAppComponentName.BONUS_LOST,Collections.singletonList(new CategoryDto(DEDUCTION,BONUS_LOST)));
        put(PilotAppComponentName.PERF,Collections.singletonList(new CategoryDto(DEDUCTION,PERF)));
        // The same pairs as getAdjustmentComponent, in the other order.
        put(PilotAppComponentName.WALLET_SETTLEMENT,Arrays.asList(
                new CategoryDto(DEDUCTION,CASHBOOK),
                new CategoryDto(DEDUCTION,CASHLESS)
        ));
        put(PilotAppComponentName.SECURITY_DEDUCTIONS, Collections.singletonList(
                new CategoryDto(DEDUCTION, SECURITY_DEPOSIT)
        ));
        put(PilotAppComponentName.MILEAGE_LOST, Collections.singletonList(
                new CategoryDto(DEDUCTION, MILEAGE_LOST)
        ));
    }};

    /**
     * Builds a new list on each call, with DEDUCTION CASHLESS first, then DEDUCTION CASHBOOK.
     */
    public static List<CategoryDto> getAdjustmentComponent(){
        return Arrays.asList(
                new CategoryDto(DEDUCTION,CASHLESS),
                new CategoryDto(DEDUCTION,CASHBOOK)
        );
    }

    /**
     * Walks the type's pairs in txnTypeToDependentCategoriesMap order and appends each pair's list
     * from categoryToReferenceKeyMap. Duplicates are kept: HOURLY yields 14 entries, nine of them
     * PAYOUT_UPLOAD_COMPONENT. The result is a new ArrayList the caller may change.
     */
    public static List<ReferenceType> getReferenceTypes(PilotPayoutTransactionType payoutTransactionType){
        List<ReferenceType> types = new ArrayList<>();
        List<CategoryDto> categoryDtos = txnTypeToDependentCategoriesMap.get(payoutTransactionType);
        // A type with no entry, or null, since HashMap.get(null) returns null here, skips the loop
        // and yields an empty list instead of throwing.
        if(null != categoryDtos){
            // getOrDefault lets a pair with no key contribute nothing without error, so a
            // mismatched key pair silently drops references.
            categoryDtos.forEach(categoryDto ->  types.addAll(categoryToReferenceKeyMap.getOrDefault(categoryDto,new ArrayList<ReferenceType>()))
            );
        }
        return types;
    }

    /**
     * Not final and a mutable HashSet, so a reassignment or add changes it for all callers. It
     * holds the references of ARREARS ON_TIME_DUTY_REPORTING, NIGHT_DUTY, TAT_ADHERENCE,
     * MILEAGE_ADHERENCE and UNS_BONUS, and shares no member with dutyIncentives.
     */
    public static Set<ReferenceType> tripIncentives = new HashSet<>(Arrays.asList(
            ReferenceType.INCENTIVE_ON_TIME_REPORT,
            ReferenceType.INCENTIVE_NIGHT_ALLOWANCE,
            ReferenceType.INCENTIVE_TAT,
            ReferenceType.INCENTIVE_MILEAGE,
            ReferenceType.UNS_BONUS
            ));

    /**
     * 17 references. LATE_REPORTING, VEHICLE_DENIAL and SECURITY_DEPOSIT come from DEDUCTION
     * pairs; the rest come from ARREARS ones. Like tripIncentives it is not final, and its
     * iteration order does not follow this listing.
     */
    public static Set<ReferenceType> dutyIncentives = new HashSet<>(Arrays.asList(
            ReferenceType.BASE_PAYOUT,
            ReferenceType.FESTIVAL_INCENTIVE,
            ReferenceType.COVID_BONUS,
            ReferenceType.WEEKEND_INCENTIVE,
            ReferenceType.TOTAL_DISTANCE_DRIVEN,
            ReferenceType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER,
            ReferenceType.AVAILABILITY_BEFORE_ALLOCATED_REST,
            ReferenceType.BEAT_EXTENSION,
            ReferenceType.DUTY_HARDSHIP,
            ReferenceType.PER_DAY_HARDSHIP,
            ReferenceType.CWH_BONUS,
            ReferenceType.SECTION_HARDSHIP,
            ReferenceType.SECTION_BONUS,
            ReferenceType.LATE_REPORTING,
            ReferenceType.VEHICLE_DENIAL,
            ReferenceType.TYRE_CARE,
            ReferenceType.SECURITY_DEPOSIT
            ));


}
