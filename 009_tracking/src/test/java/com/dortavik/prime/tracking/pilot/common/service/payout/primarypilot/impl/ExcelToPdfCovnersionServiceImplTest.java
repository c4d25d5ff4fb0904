/*
 * Checks that preparing uploaded pilot data for the payslip PDF sets an advance summary's current
 * open amount to its previous open amount minus its current adjustment payout. The service is
 * built with eight null collaborators, so this step is expected to run without any of them.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot.impl;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.AdvanceSummaryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PdfConvertedCombinedDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PilotDetailDto;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Primary pilot bulk payout: the uploaded pilot data prepared for the payslip PDF. */
public class ExcelToPdfCovnersionServiceImplTest {

  @Test
  public void currentOpenAmountIsThePreviousOpenAmountLessTheAdjustment() {
    AdvanceSummaryDetailDto advance = AdvanceSummaryDetailDto.builder().pilotCode("PP-1")
        .previousOpenAmount(new BigDecimal("1234.56"))
        .currentAdjustmentPayout(new BigDecimal("100.25")).build();
    Map<String, PdfConvertedCombinedDto> pilots = new HashMap<>();
    pilots.put("PP-1", PdfConvertedCombinedDto.builder()
        .pilotDetailDto(PilotDetailDto.builder().pilotCode("PP-1").build())
        .advanceSummaryDetailDtos(Collections.singletonList(advance)).build());

    // Both dates are the epoch and the extra map is empty. The advance object inside the pilot map
    // is updated in place.
    new ExcelToPdfCovnersionServiceImpl(null, null, null, null, null, null, null, null)
        .modifyPilotDataMaps(pilots, new Date(0), new Date(0), new HashMap<>());

    // 1234.56 − 100.25 = 1134.31. BigDecimal equals also compares scale, so the result must carry
    // exactly two decimal places.
    assertEquals(new BigDecimal("1134.31"), advance.getCurrentOpenAmount());
  }
}
