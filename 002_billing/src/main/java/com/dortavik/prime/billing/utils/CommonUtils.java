/*
 * Static helpers shared by billing code: JSON serialisation, null-aware comparisons, key builders
 * for diesel price and property lookups, averaging diesel prices and rounding fuel-linked amounts
 * to a multiple of a factor. None of the methods keep state between calls.
 */
package com.dortavik.prime.billing.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.prime.billing.constants.TripBookFieldPropertyConstants;
import com.dortavik.prime.billing.entity.mysql.FuelSurchargeDetail;
import com.dortavik.prime.billing.enums.FSC.FuelLinkageCriteria;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class CommonUtils {

    /**
     * A new ObjectMapper is created on each call; a serialisation failure is rethrown as
     * PrimeBillingException with only a fixed message.
     */
    public static String generateStringJson(Object o) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new PrimeBillingException("Failed to create Object Json from object");
        }
    }

    /**
     * Two nulls count as equal and one null as unequal; compareTo ignores scale, so 1.0 and 1.00
     * are equal here.
     */
    public static boolean isNotEqual(BigDecimal firstValue, BigDecimal secondValue) {
        return (firstValue != null && secondValue == null) ||
                (firstValue == null && secondValue != null) ||
                (firstValue != null && secondValue != null && firstValue.compareTo(secondValue) != 0);
    }

    /**
     * Uses equals, so BigDecimal arguments whose static type is Object compare by scale as well:
     * 1.0 and 1.00 are unequal through this overload.
     */
    public static boolean isNotEqual(Object firstValue, Object secondValue) {
        return (firstValue != null && secondValue == null) ||
                (firstValue == null && secondValue != null) ||
                (firstValue != null && secondValue != null && !firstValue.equals(secondValue));
    }

    /**
     * The timestamp is moved to the fixed millis-of-day from Constants in the IST zone, so every
     * instant on the same IST calendar day yields the same key; the city is upper-cased, giving
     * "CITY|millis". A null city throws.
     */
    public static String buildKeyForDieselMaster(String city, Long date) {
        date = new DateTime(date, Constants.IST_ZONE).withMillisOfDay(Constants.TWELVE_PM_MILLIS_OF_DAY)
                                 .getMillis();
        return String.format("%s|%s", city.toUpperCase(), date);
    }
    /**
     * The configured city list is split on commas without trimming, so "A, B" yields "A" and " B".
     */
    public static List<String> getDieselCities(FuelSurchargeDetail fuelSurchargeDetail) {
        return Arrays.asList(fuelSurchargeDetail.getDieselRateApplicableCities().split(","));
    }

    /**
     * Method to get Non null String representation of BigDecimal
     * @param value BigDecimal
     * @return String Data or Dash(-)
     */
    public static String getNonNull(BigDecimal value){
        return value != null ? value.toString() : "-";
    }

    /**
     * Sums all prices and divides by the count to 2 decimals, half up: 90.10 and 90.25 sum to
     * 180.35 and average 90.175, which becomes 90.18. An empty list makes the divisor zero and
     * divide throws ArithmeticException.
     */
    public static BigDecimal getAveragePrice(List<DieselMasterDTO> dieselMasterDTOs) {
        BigDecimal dieselPriceSum = dieselMasterDTOs.stream()
                                                    .map(dto -> new BigDecimal(dto.getPrice()))
                                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        return dieselPriceSum.divide(new BigDecimal(dieselMasterDTOs.size()), 2, RoundingMode.HALF_UP);
    }

    /**
     * With no cwhCode the field name is used as is; otherwise field and cwhCode are joined through
     * propertyKeyFormat.
     */
    public static String buildPropertyFieldName(String field, String cwhCode) {
        return StringUtils.isEmpty(cwhCode) ? field
                : String.format(TripBookFieldPropertyConstants.propertyKeyFormat, field, cwhCode);
    }

    /**
     * Applies the same format once more, putting the section in front of the field part built
     * above.
     */
    public static String buildKeyForProperty(String section, String field, String cwhCode) {
        return String.format(TripBookFieldPropertyConstants.propertyKeyFormat, section,
                buildPropertyFieldName(field, cwhCode));
    }

    /**
     * Null and values whose toString is empty both give "".
     */
    public static String getDataOrEmptyString(Object data) {
        if (data == null) {
            return "";
        }
        return StringUtils.isNotEmpty(data.toString()) ? data.toString() : "";
    }

    public static BigDecimal roundOff(BigDecimal value, FuelLinkageCriteria fuelLinkageCriteria,   BigDecimal factor) {
        BigDecimal rounded = value;
        // Any criterion other than ROUND_UP or ROUND_DOWN returns value unchanged. A null criterion
        // throws NullPointerException from the switch.
        switch (fuelLinkageCriteria) {
            case ROUND_UP:
                rounded = roundUp(value, factor);
                break;
            case ROUND_DOWN:
                rounded = roundDown(value, factor);
                break;
            default:
                break;
        }
        return rounded;
    }

    /**
     * Divides by the factor, rounds the quotient toward positive infinity and multiplies back:
     * 93.4 with factor 0.5 gives 186.8, then 187, then 93.5. A zero factor makes divide throw.
     */
    public static BigDecimal roundUp(BigDecimal value, BigDecimal factor) {
        return value.divide(factor, MathContext.DECIMAL64).setScale(0, RoundingMode.CEILING).multiply(factor);
    }

    /**
     * Same steps as roundUp with FLOOR: 93.4 with factor 0.5 gives 186.8, then 186, then 93.0; for
     * negatives FLOOR moves away from zero.
     */
    public static BigDecimal roundDown(BigDecimal value, BigDecimal factor) {
        return value.divide(factor, MathContext.DECIMAL64).setScale(0, RoundingMode.FLOOR).multiply(factor);
    }
}
