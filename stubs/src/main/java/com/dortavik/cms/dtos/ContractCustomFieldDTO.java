// Stand-in for the maker's CMS (contract management) library: custom POD and client field names of a client contract (only the members this project calls).
package com.dortavik.cms.dtos;

import java.util.List;
import lombok.Data;

@Data
public class ContractCustomFieldDTO {
  private List<String> customPodFields;
  private List<String> customClientFields;
}
