/*
 * Exposes payout settings (numeric charges and caps, multipliers, millisecond windows, a string
 * list and a text value) as typed entries read from a property store, each with a built-in
 * fallback. Each constant holds a Jackson JavaType and a default. value() hands the base
 * PAYOUT_CONSTANT, the constant's name(), that type and that default to the shared
 * CacheablePrimePropertyService, and the typed accessors cast whatever comes back. The nested
 * Spring component writes that service into every constant after its own injection. Until its
 * postConstruct has run, the field is null and value() throws NullPointerException.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.IProperty;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public enum PayoutConstant implements IProperty {

    /**
     * Both rate maps are read as List<String>; the default is a one-element list holding the
     * string "default:50".
     */
    DUTY_HOURS_RATE_MAP(TypeFactory.defaultInstance().constructCollectionType(List.class, String.class),
        Arrays.asList("default:50")),
    REST_HOURS_RATE_MAP(TypeFactory.defaultInstance().constructCollectionType(List.class, String.class),
        Arrays.asList("default:50")),
    /**
     * 1,800,000 ms is 30 minutes; the type here is boxed Long while the later offset and window
     * use primitive long, and longValue casts either to Long.
     */
    TRANSACTION_VISIBILITY_DELAY_IN_MILLIS(
        TypeFactory.defaultInstance().constructType(Long.class), 1800000L),
    /**
     * The charges and caps are typed as primitive int, so integerValue is the matching accessor;
     * its Integer cast succeeds when the service returns a boxed Integer.
     */
    DETENTION_HOURLY_LOADING_CHARGE(TypeFactory.defaultInstance().constructType(int.class), 9),
    DETENTION_HOURLY_UNLOADING_CHARGE(TypeFactory.defaultInstance().constructType(int.class), 18),
    DETENTION_HOURLY_TOUCHING_CHARGE(TypeFactory.defaultInstance().constructType(int.class), 10),
    DETENTION_HOURLY_WFL_CHARGE(TypeFactory.defaultInstance().constructType(int.class), 10),
    WFL_DETENTION_CAPPING_AMOUNT(TypeFactory.defaultInstance().constructType(int.class), 500),
    LOADING_DETENTION_CAPPING_AMOUNT(TypeFactory.defaultInstance().constructType(int.class), 500),
    UNLOADING_DETENTION_CAPPING_AMOUNT(TypeFactory.defaultInstance().constructType(int.class), 1000),
    TOUCHING_DETENTION_CAPPING_AMOUNT(TypeFactory.defaultInstance().constructType(int.class), 500),
    /**
     * 43,200,000 ms is 12 hours.
     */
    CASHBOOK_DEBIT_CALCULATION_OFFSET_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class),
        43200000L),
    DUTY_PAY_RATE_MULTIPLIER(TypeFactory.defaultInstance().constructType(float.class), 1F),
    REST_PAY_RATE_MULTIPLIER(TypeFactory.defaultInstance().constructType(float.class), 1F),
    ON_TIME_REPORTING_WINDOW_IN_MILLIS(TypeFactory.defaultInstance().constructType(long.class), 15 * 60 * 1000L),  // 15 mins
    /**
     * The default is a Pair of two millisecond counts: 18 × 3,600,000 = 64,800,000 and 6 ×
     * 3,600,000 = 21,600,000. No typed accessor returns a Pair, so this entry can only be read
     * through value().
     */
    NIGHT_ALLOWANCE_ELIGIBILITY_PERIOD(TypeFactory.defaultInstance()
        .constructParametricType(Pair.class, Long.class, Long.class), new Pair<>(18 * 3600 * 1000L, 6 * 3600 * 1000L)),
    OVER_SPEEDING_ACCEPTABLE_SCORE(
        TypeFactory.defaultInstance().constructType(float.class), 4.63F),
    BONUS_CREATION_DELAY_IN_MILLIS(
        TypeFactory.defaultInstance().constructType(Long.class), 1800000L),
    MINIMUM_TAT_INCENTIVE_AMOUNT(TypeFactory.defaultInstance().constructType(Float.class), 25F),
    /**
     * The default is the toString form of OnBoardingType.RELAY, so this entry is read with
     * stringValue.
     */
    DEFAULT_ON_BOARDING_TYPE(
        TypeFactory.defaultInstance().constructType(String.class), OnBoardingType.RELAY.toString());

    /**
     * This is the java type of the value returned by property service
     */
    private final JavaType javaType;

    /**
     * This is the default value that will be returned by property service
     */
    private final Object defaultValue;

    /**
     * This is the prime property service injected to this enum
     */
    private CacheablePrimePropertyService propertyService;

    <T> PayoutConstant(JavaType javaType, T defaultValue) {
        // The type parameter lets a default of any class be passed, and nothing here checks it
        // against javaType, so each declaration must keep the two in step.
        this.javaType = javaType;
        this.defaultValue = defaultValue;
    }

    /**
     * Every constant reports this same base, so the service tells them apart only by name().
     */
    @Override
    public PrimePropertyName getBase() {
        return PrimePropertyName.PAYOUT_CONSTANT;
    }

    /**
     * Each typed accessor just casts value(), so call only the one matching the constant's
     * javaType; integerValue on TRANSACTION_VISIBILITY_DELAY_IN_MILLIS, whose default is a Long,
     * would throw ClassCastException.
     */
    @Override
    public DateTime dateTimeValue() {
        return (DateTime) value();
    }

    @Override
    public Integer integerValue() {
        return (Integer) value();
    }

    @Override
    public Long longValue() {
        return (Long) value();
    }

    @Override
    public Boolean booleanValue() {
        return (Boolean) value();
    }

    @Override
    public String stringValue() {
        return (String) value();
    }

    @Override
    public Double doubleValue() {
        return (Double) value();
    }

    @Override
    public Float floatValue() {
        return (Float) value();
    }

    /**
     * Nothing is stored in the enum; each call queries the service again with this constant's type
     * and default.
     */
    public Object value() {
        return propertyService
            .getValue(getBase(), name(), getJavaType(), getDefaultValue());
    }

    public JavaType getJavaType() {
        return javaType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns null until the injector below has run.
     */
    public CacheablePrimePropertyService getPropertyService() {
        return propertyService;
    }

    /**
     * Being nested lets this bean assign the enum's private propertyService field; Spring
     * autowires the service first, then calls postConstruct.
     */
    @Component
    public static class CacheablePrimePropertyServiceInjector {

        @Autowired
        private CacheablePrimePropertyService cacheablePrimePropertyService;

        @PostConstruct
        public void postConstruct() {
            // EnumSet.allOf covers every constant, so all of them share the one injected service
            // instance.
            for (PayoutConstant payoutConstantElement : EnumSet.allOf(PayoutConstant.class)) {
                payoutConstantElement.propertyService = cacheablePrimePropertyService;
            }
        }

    }
}
