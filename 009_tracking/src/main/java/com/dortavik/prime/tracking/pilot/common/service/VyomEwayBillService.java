package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailResponseDto;

/**
 * The vyom eway bill service, implemented by VyomEwayBillServiceImpl.
 */
public interface VyomEwayBillService {
  EWBDetailResponseDto ewayBillDetails(EWBDetailRequestDto detailRequestDto);
}
