// Stand-in for the maker's meta-store library: diesel prices found for a query, and the queries with no price (only the members this project calls).
package com.dortavik.meta.dtos;

import java.util.List;
import lombok.Data;

@Data
public class DieselMasterResponseDTO {
  private List<DieselMasterDTO> dieselMasterDTOS;
  private List<DieselMasterParamsDTO> rateUnavailable;
}
