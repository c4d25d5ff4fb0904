// Stand-in for the maker's meta-store library: event of diesel prices inserted or updated in the meta-store (only the members this project calls).
package com.dortavik.meta.event.dto;

import java.math.BigDecimal;
import java.util.List;
import lombok.Data;

@Data
public class DieselMasterPayloads {
  private String source;
  private List<DieselMasterPayload> dieselMasterPayloads;

  @Data
  public static class DieselMasterPayload {
    private String city;
    private Long validSinceMillis;
    private BigDecimal price;
  }
}
