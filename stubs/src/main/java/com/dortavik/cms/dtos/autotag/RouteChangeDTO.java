// Stand-in for the maker's CMS (contract management) library: a trip moved from one contract route to another (only the members this project calls).
package com.dortavik.cms.dtos.autotag;

import com.dortavik.cms.dtos.PrimeContractRouteFullDetailDTO;
import lombok.Data;

@Data
public class RouteChangeDTO {
  private String journeyId;
  private String oldRouteCode;
  private PrimeContractRouteFullDetailDTO primeContractRouteFullDetailDTO;
}
