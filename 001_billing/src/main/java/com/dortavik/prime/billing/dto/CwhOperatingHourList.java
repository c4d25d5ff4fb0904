package com.dortavik.prime.billing.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Builder and toString cover only these fields, not those inherited from BaseMessage. cwhCode and
 * cwhOperatingHoursDtos carry a warehouse's hours; cwhId with operatingHoursToUpsert and
 * operatingHoursToDelete carry the entries to upsert and to delete in one request.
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
  private Long cwhId;
  private List<CwhOperatingHoursDto> operatingHoursToUpsert;
  private List<CwhOperatingHoursDto> operatingHoursToDelete;
}
