// Stand-in for the maker's CMS (contract management) library: one node of a contract route (only the members this project calls).
package com.dortavik.cms.dtos;

import lombok.Data;

@Data
public class PrimeContractRouteDetailDTO {
  private Integer contractRouteSequence;
  private String contractNodeCode;
  private String contractNodeName;
}
