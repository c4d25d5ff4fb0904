// Stand-in for the maker's finance library: a prime location (pit stop) as the tracking service lists it (only the members this project calls).
package com.dortavik.finance.dto;

import lombok.Data;

@Data
public class PrimeLocationResponseDTO {
  private String code;
  private String name;
  private String cityCode;
}
