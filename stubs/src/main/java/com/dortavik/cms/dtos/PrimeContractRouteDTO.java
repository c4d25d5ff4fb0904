// Stand-in for the maker's CMS (contract management) library: one direction of a contract route with its charges (only the members this project calls).
package com.dortavik.cms.dtos;

import com.dortavik.cms.constants.GreenTaxEntryType;
import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

@Data
public class PrimeContractRouteDTO {
  private String code;
  private String vehicleType;
  private String chargeBasis;
  private BigDecimal freightCharges;
  private BigDecimal standardUomQuantity;
  private Boolean greenTax;
  private GreenTaxEntryType entryTypeInDelhi;
  private List<PrimeContractRouteDetailDTO> primeContractRouteDetailDTOList;
}
