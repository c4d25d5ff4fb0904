// Stand-in for the maker's meta-store library: the diesel price of a city on a date (only the members this project calls).
package com.dortavik.meta.dtos;

import lombok.Data;

@Data
public class DieselMasterDTO {
  private String city;
  private String source;
  private Long validSinceMillis;
  private String price;
}
