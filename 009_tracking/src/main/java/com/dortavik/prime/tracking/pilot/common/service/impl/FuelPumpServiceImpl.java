/*
 * Reads fuel pump records, caches single-pump and all-pump lookups in "primeCache", and builds
 * maps of pumps keyed by node id. getNormalizedFuelPrice maps a price linearly onto a range read
 * from prime properties. updatingBioDieselNormalizedPrice uses the private min/max helper to find
 * a list's bio-diesel price bounds, then writes each pump's normalized value rounded to two
 * decimals. getNearestHub looks up a pump and asks the hub service for the hub nearest its
 * coordinates.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.FuelPumpRepository;
import com.dortavik.prime.tracking.pilot.common.service.FuelPumpService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class FuelPumpServiceImpl implements FuelPumpService {

  @Autowired private FuelPumpRepository fuelPumpRepository;

  @Autowired private HubService hubService;

  @Autowired private PrimePropertyService primePropertyService;

  /**
   * The cache key combines the method name and the pump id. Null results are not cached, so a
   * missing pump is queried again on every call.
   */
  @Override
  @Cacheable(
    value = "primeCache",
    key = "{#root.methodName, #fuelPumpId}",
    unless = "#result == null"
  )
  public FuelPump getFuelPump(Long fuelPumpId) {
    Optional<FuelPump> optionalFuelPump = fuelPumpRepository.findById(fuelPumpId);

    return optionalFuelPump.isPresent() ? optionalFuelPump.get() : null;
  }

  /**
   * The whole pump list is cached under a key made only of the method name, so later database
   * changes are not seen until that entry is evicted.
   */
  @Override
  @Cacheable(
    value = "primeCache",
    key = "{#root.methodName}",
    unless = "#result == null"
  )
  public List<FuelPump> getAllFuelPumps() {
    return fuelPumpRepository.findAll();
  }

  @Override
  public Map<Long, FuelPump> getAllFuelPumpsMap() {
    // This is an internal call inside the bean, so it skips the Spring proxy and the cache and
    // reads all pumps from the repository. Collectors.toMap throws IllegalStateException if two
    // pumps share a node id.
    return getAllFuelPumps().stream().collect(Collectors.toMap(x -> x.getNodeId(), x -> x));
  }

  @Override
  public Map<Long, FuelPump> getFuelPumpMap(Collection<Long> fuelPumpIds) {
    // Ids with no stored pump are simply absent from the map. Duplicate node ids throw as in
    // getAllFuelPumpsMap.
    return getAllFuelPumps(fuelPumpIds)
        .stream()
        .collect(Collectors.toMap(x -> x.getNodeId(), x -> x));
  }

  @Override
  public List<FuelPump> getAllFuelPumps(Collection<Long> fpIdList) {
    return fuelPumpRepository.findAllById(fpIdList);
  }

  // Linearly maps fuelPrice from [minFuelPrice, maxFuelPrice] onto the configured normalized range.
  @Override
  public Double getNormalizedFuelPrice(
      Double minFuelPrice, Double maxFuelPrice, Double fuelPrice) {
    // Null is returned when a bound is missing or both bounds are equal. With the default range [-1.0, 2.0], min 90,
    // max 100 and price 95, the result is 3 * 5 / 10 - 1 = 0.5.
    if (maxFuelPrice == null || minFuelPrice == null) return null;
    // 2.0 and -1.0 are passed as the defaults for the range bounds.
    double maxNormalizedRangeValue =
        primePropertyService.getDoubleValue(PrimePropertyName.MAX_NORMALIZED_FUEL_PRICE, 2.0);
    double minNormalizedRangeValue =
        primePropertyService.getDoubleValue(PrimePropertyName.MIN_NORMALIZED_FUEL_PRICE, -1.0);
    double rangeDiff = maxNormalizedRangeValue - minNormalizedRangeValue;
    double fuelPriceDiff = maxFuelPrice - minFuelPrice;
    if (fuelPriceDiff == 0) return null;
    // The mapping is not clamped, so prices outside the bounds land outside the range. With the
    // default range, min 90 and max 100, a price of 105 gives 3 * 15 / 10 - 1 = 3.5.
    double fuelPriceMinDiff = fuelPrice - minFuelPrice;
    double normalizedFuelPrice = ((rangeDiff * fuelPriceMinDiff) / fuelPriceDiff + minNormalizedRangeValue);
    return normalizedFuelPrice;
  }

  /**
   * This returns [min, max] of the regular fuel price, or an empty list for a null or empty input.
   */
  private List<Double> getMinMaxFuelPrice(List<FuelPump> fuelPumpList) {
    if (CollectionUtils.isEmpty(fuelPumpList)) {
      return new ArrayList<>();
    }
    // Both bounds start from the first pump. The loop visits that pump again, which leaves them
    // unchanged.
    Double minFuelPrice = fuelPumpList.get(0).getFuelPrice();
    Double maxFuelPrice = fuelPumpList.get(0).getFuelPrice();

    for (FuelPump fuelPump : fuelPumpList) {
      if (minFuelPrice > fuelPump.getFuelPrice()) minFuelPrice = fuelPump.getFuelPrice();
      if (maxFuelPrice < fuelPump.getFuelPrice()) maxFuelPrice = fuelPump.getFuelPrice();
    }
    return Arrays.asList(minFuelPrice, maxFuelPrice);
  }

  private List<Double> getMinMaxFuelPriceWithBioDiesel(List<FuelPump> fuelPumpList) {
    if (CollectionUtils.isEmpty(fuelPumpList)) {
      return new ArrayList<>();
    }
    Double minFuelPrice = fuelPumpList.get(0).getFuelPriceWithBioDiesel();
    Double maxFuelPrice = fuelPumpList.get(0).getFuelPriceWithBioDiesel();

    for (FuelPump fuelPump : fuelPumpList) {
      if (minFuelPrice > fuelPump.getFuelPriceWithBioDiesel())
        minFuelPrice = fuelPump.getFuelPriceWithBioDiesel();
      if (maxFuelPrice < fuelPump.getFuelPriceWithBioDiesel())
        maxFuelPrice = fuelPump.getFuelPriceWithBioDiesel();
    }
    return Arrays.asList(minFuelPrice, maxFuelPrice);
  }

  private void updatingBioDieselNormalizedPrice(List<FuelPump> fuelPumpList) {
    List<Double> minMaxBioDieseledFuelPrice = getMinMaxFuelPriceWithBioDiesel(fuelPumpList);
    // The helper returns either an empty list or exactly two values, so the size check only guards
    // the empty case.
    if ((CollectionUtils.isEmpty(minMaxBioDieseledFuelPrice))
        || minMaxBioDieseledFuelPrice.size() != 2) return;
    for (FuelPump fuelPump : fuelPumpList) {
      // Pumps whose regular fuel price is null are skipped.
      if (fuelPump.getFuelPrice() == null) continue;
      Double normalizedBioDieselFuelPrice =
          getNormalizedFuelPrice(
              minMaxBioDieseledFuelPrice.get(0),
              minMaxBioDieseledFuelPrice.get(1),
              fuelPump.getFuelPriceWithBioDiesel());
      // Null comes back when all bio-diesel prices are equal (min equals max), so no pump in the
      // list gets a value.
      if (normalizedBioDieselFuelPrice == null) continue;
      // Rounds to two decimals; for example, 0.456 * 100 = 45.6, which rounds to 46 and gives
      // 0.46.
      fuelPump.setNormalizedBioDieselFuelPrice(
          (double) Math.round(normalizedBioDieselFuelPrice * 100) / 100);
    }
  }

  @Override
  public Hub getNearestHub(Long nodeId) {
    // This call to getFuelPump runs inside the same bean and does not pass through the Spring
    // proxy, so the cache is not used here. An id with no fuel pump gives no hub (null).
    FuelPump fuelPump = getFuelPump(nodeId);
    // The hub service receives the pump's latitude and longitude, with null as its third argument.
    Hub hub = fuelPump == null ? null
        : hubService.getNearestHub(fuelPump.getLatitude(), fuelPump.getLongitude(), null);
    log.info("Nearest hub to fuel pump {} is Hub {}", fuelPump, hub);
    return hub;
  }
}
