// Stand-in for the maker's CMS (contract management) library: a contract route with its client contract (only the members this project calls).
package com.dortavik.cms.dtos;

import lombok.Data;

@Data
public class PrimeContractRouteFullDetailDTO {
  private ClientContractDTO clientContractDTO;
  private PrimeContractRouteRequestDTO primeContractRouteTripTypeDTO;
}
