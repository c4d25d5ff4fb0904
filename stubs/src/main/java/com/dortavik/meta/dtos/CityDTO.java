// Stand-in for the maker's meta-store library: a city of the meta-store (only the members this project calls).
package com.dortavik.meta.dtos;

import lombok.Data;

@Data
public class CityDTO {
  private String code;
  private String name;
  private String stateCode;
}
