// Stand-in for the maker's meta-store library: a diesel price query: city, source and date (only the members this project calls).
package com.dortavik.meta.dtos;

import lombok.Data;

@Data
public class DieselMasterParamsDTO {
  private String city;
  private String source;
  private Long date;
}
