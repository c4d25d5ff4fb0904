// Stand-in for the maker's CMS (contract management) library: properties of a client (only the members this project calls).
package com.dortavik.cms.dtos;

import lombok.Data;

@Data
public class ClientPropertiesDTO {
  private String clientCode;
}
