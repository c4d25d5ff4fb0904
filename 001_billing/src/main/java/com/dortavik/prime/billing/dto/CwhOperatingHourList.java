package com.dortavik.prime.billing.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Builder and toString cover only these two fields, not those inherited from BaseMessage.
 */
@Setter
@Getter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CwhOperatingHourList extends BaseMessage {
  private String cwhCode;
  private List<CwhOperatingHoursDto> cwhOperatingHoursDtos;
}
