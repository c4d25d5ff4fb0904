// Stand-in for the maker's CMS (contract management) library: a contract route with its one way and round trip legs (only the members this project calls).
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.FreightType;
import com.dortavik.cms.constants.TripType;
import java.util.List;
import lombok.Data;

@Data
public class PrimeContractRouteRequestDTO {
  private String contractCode;
  private TripType tripType;
  private FreightType freightType;
  private Double routeDistance;
  private Boolean forceExpired;
  private PrimeContractRouteDTO primeContractRouteDTOOneWay;
  private PrimeContractRouteDTO primeContractRouteDTORoundTrip;
  private List<ContractRouteAttributeDTO> attributes;
}
