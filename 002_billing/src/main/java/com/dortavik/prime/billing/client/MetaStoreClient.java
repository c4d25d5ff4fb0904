/*
 * Declares the meta-store HTTP calls billing uses: diesel prices per city and date, vehicle types
 * with their green tax, and cities. Feign builds the implementation at runtime against the
 * configured URL, and CacheFactoryImpl calls the no-argument get to fill its vehicle-type maps.
 */
package com.dortavik.prime.billing.client;

import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.CityDTO;
import com.dortavik.meta.dtos.DieselMasterDTO;
import com.dortavik.meta.dtos.DieselMasterResponseDTO;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.GreenTaxDTO;
import com.dortavik.meta.dtos.VehicleTypeDTO;

import java.util.List;
import java.util.Set;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Component
@FeignClient(name = "meta-store", url = "${meta.store.feign.url}")
public interface MetaStoreClient {

  /**
   * Every filter is optional, and one passed as null is left out of the query.
   */
  @RequestMapping(value = "/dieselmaster", method = RequestMethod.GET)
  Response<List<DieselMasterDTO>> getDieselPrices(
      @RequestParam(name = "city", required = false) List<String> cities,
      @RequestParam(name = "date", required = false) Long date,
      @RequestParam(name = "source", required = false) String source
  );

  /**
   * Same path as the overload above, but city is required here and no source is sent.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/dieselmaster",
      consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
  Response<List<DieselMasterDTO>> getDieselPrices(
      @RequestParam(name = "city") List<String> cities,
      @RequestParam(name = "date", required = false) Long date);

  @RequestMapping(value = "/vehicletypes", method = RequestMethod.GET)
  Response<List<VehicleTypeDTO>> get();

  @RequestMapping(value = "/vehicletypes/{code}/greentax", method = RequestMethod.GET)
  Response<GreenTaxDTO> getGreenTax(@PathVariable(name = "code") String vehicleTypeCode);

  /**
   * With a null name, no name filter is sent.
   */
  @RequestMapping(value = "/cities", method = RequestMethod.GET)
  Response<List<CityDTO>> get(@RequestParam(name = "name", required = false) String cityName);

  /**
   * Rates of the source for each city and date (epoch millis) exactly; the pairs without a rate
   * come back in rateUnavailable.
   */
  @RequestMapping(value = "/dieselmaster/exact", method = RequestMethod.GET)
  Response<DieselMasterResponseDTO> getExactPrices(@RequestParam(name = "city") Set<String> cities,
      @RequestParam(name = "date") Set<Long> dates, @RequestParam(name = "source") DieselSource source);

  /**
   * Single-date form of the call above. Collections are sent as repeated query parameters, so a
   * set of dates becomes several date values on one request.
   */
  @RequestMapping(value = "/dieselmaster/exact", method = RequestMethod.GET)
  Response<DieselMasterResponseDTO> getExactPrices(@RequestParam(name = "city") Set<String> cities,
      @RequestParam(name = "date") Long date, @RequestParam(name = "source") DieselSource source);

}
