package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.CwhOperatingHourList;
import com.dortavik.prime.billing.dto.CwhOperatingHoursDto;
import com.dortavik.prime.billing.entity.mysql.CwhOperatingHours;

import java.util.List;
import java.util.Set;

import org.springframework.util.MultiValueMap;

/**
 * Contract for storing and reading operating hours per cwh code. Creation takes a map from each
 * cwh code to its DTOs, reads return lists, and updates arrive as one CwhOperatingHourList.
 */
public interface CwhOperatingHoursService {

  /**
   * A MultiValueMap lets one cwh code carry several operating-hour entries.
   */
  void createOperatingHours(MultiValueMap<String, CwhOperatingHoursDto> operatingHoursByCwhCode);

  List<CwhOperatingHours> getReadOnlyByCwhCode(String cwhCode);

  List<String> getDistinctCwhCodesPresent(Set<String> cwhCodes);

  void updateOperatingHours(CwhOperatingHourList cwhOperatingHourList);
}
