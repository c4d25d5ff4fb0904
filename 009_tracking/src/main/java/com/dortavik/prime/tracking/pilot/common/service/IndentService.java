/*
 * Reads indent details for one indent id, and for a list of indent ids a combined line-haul trip
 * map response.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripMapResponseDto;

import java.util.List;

public interface IndentService {

  IndentDto getIndentDto(Long indentId);

  LineHaulTripMapResponseDto getLineHaulTripInfoMap(List<Long> indentIds);
}
