/*
 * Base type for payout component calculators: each subclass names its CategoryDto, and the helpers
 * here pick the references whose type is mapped to that category and shape the raw amounts.
 * Subclasses derive amounts from the picked references and pass them through filterAmount,
 * capAmount, roundOffToNearestTen or maxSlabAmount. calculateAmount and getRateForHub read slab
 * and hub-rate settings. ComponentFactory finds an instance by comparing getCategory results with
 * equals.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.ComponentComputationResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public abstract class ComponentComputationService {

    private static final Logger log = LoggerFactory.getLogger(ComponentComputationService.class);

    public abstract Optional<Double> compute(List<PayoutReference> existingReferences);


    /**
     * Transaction-bounded variant: the result holds the amount taken plus carry-forward entries
     * for the part that did not fit.
     */
    public abstract ComponentComputationResult compute(Double currentTxnAmount, List<PayoutReference> existingReferences);

    /**
     * Returns base unit of service based on Category.
     *
     * @return
     */
    abstract CategoryDto getCategory();

    ///////////////////////////////HELPER Methods///////////////////////////////////////

    /**
     * Retrieves list of payout reference List<PayoutReference> from list of
     * PayoutReferences of PayoutPayoutReferenceData based on category and reference Types List.
     */
    protected List<PayoutReference> getPayoutReferences(List<PayoutReference> references) {
        // Keeps only references whose type is mapped to this category, in their original order.
        // getReferenceTypes is looked up again for each element, and the category needs an entry
        // in categoryToReferenceKeyMap.
        return references.stream().filter(r -> getReferenceTypes().contains(r.getReferenceType()))
                .collect(Collectors.toList());
    }

    /**
     * Returns mapped Reference Types list based on Category.
     *
     * @return
     */
    protected List<ReferenceType> getReferenceTypes() {
        return PayoutV2Constants.categoryToReferenceKeyMap.get(getCategory());
    }

    static Optional<Double> filterAmount(Double amount) {
        Optional<Double> result = Optional.empty();
        if (null != amount) {
            // '#.##' keeps at most two fraction digits with no grouping, and Locale.ROOT forces
            // '.' so the Double constructor can parse the text back; 12.3456 becomes 12.35.
            final DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            amount = new Double(df.format(amount));
            result = Optional.of(amount);
        }
        return result;
    }

    static Double capAmount(Double amount, Double maxValue) {
        if (amount != null && maxValue != null) {
            amount = Math.min(maxValue, amount);
        }
        return amount;
    }

    static Double roundOffToNearestTen(Double amount) {
        if (amount != null) {
            // Math.round rounds half up, so 34 gives 30, 35 gives 40 and -35 gives -30.
            amount = Math.round(amount / 10.0) * 10.0;
        }
        return amount;
    }

    static Double maxSlabAmount(Double distanceAmount, Double cycleAmount) {
        if (distanceAmount != null && cycleAmount != null) {
            distanceAmount = Math.max(distanceAmount, cycleAmount);
        }
        return distanceAmount;
    }

    static Integer getRateForHub(String hubCode, List<String> hubRates) {
        // Entries are 'code:rate' strings matched by substring: the first entry containing the hub
        // code wins, else the first containing 'default', else 0. With ["HUB1:40", "default:25"],
        // HUB2 yields 25. Each matched entry needs a ':' before an integer.
        String hub = hubCode == null ? "default" : hubCode;
        int rate = 0;
        String hubRate = hubRates.stream().filter(x -> x.contains(hub)).findFirst()
                .orElse(hubRates.stream().filter(x -> x.contains("default")).findFirst().orElse(null));
        if (hubRate != null) {
            rate = Integer.parseInt(hubRate.split(":")[1].trim());
        }
        return rate;
    }

    /***
     * calculates the amount
     * @param dutyPayoutList
     * @param securityDeductionList
     * @param dutyIncentiveAmount
     * @param maxAmountToDeduct
     * @return
     */
    public static Double calculateAmount(List<Double> dutyPayoutList, List<Double> securityDeductionList,
            Double dutyIncentiveAmount, Double maxAmountToDeduct) {
        Double amount = 0d;
        // The fallback to the last threshold is evaluated on every call, so dutyPayoutList must
        // not be empty.
        Double firstMaxPayoutMatch = dutyPayoutList.stream()
                .filter(payout -> payout >= dutyIncentiveAmount)
                .findFirst()
                .orElse(dutyPayoutList.get(dutyPayoutList.size() - 1));
        int index = dutyPayoutList.indexOf(firstMaxPayoutMatch);
        // The last deduction slot is a percentage of the incentive and earlier slots are fixed
        // amounts. With payouts [1000, 2000, 3000] and deductions [50, 100, 10], 1500 matches
        // index 1 and gives 100, while 5000 falls back to index 2 and gives 500 before the cap.
        if ((securityDeductionList.size() - 1 == index) && index >= 0) {
            amount = securityDeductionList.get(index) * dutyIncentiveAmount / 100d;
        } else if (index < securityDeductionList.size() - 1) {
            amount = securityDeductionList.get(index);
        }
        return Math.min(amount, maxAmountToDeduct);
    }
}
