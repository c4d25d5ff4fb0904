// Stand-in for the maker's CMS (contract management) library: one named attribute of a contract route (only the members this project calls).
package com.dortavik.cms.dtos;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ContractRouteAttributeDTO {
  private String name;
  private String displayName;
  private String value;
  private Integer sequence;
}
