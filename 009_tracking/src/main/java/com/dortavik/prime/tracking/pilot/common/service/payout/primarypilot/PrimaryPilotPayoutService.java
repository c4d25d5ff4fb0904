/*
 * Declares the pilot payout entry points: building payouts in bulk from an uploaded workbook for a
 * date range and a language, returning where the workbook template is, and listing a pilot's
 * latest payouts. The implementation returns an empty list, never null, for the last one.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.primarypilot;

import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.BulkPayoutUploadResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.ExcelTemplateResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PrimaryPilotPayoutResponseDto;

import java.util.Date;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface PrimaryPilotPayoutService {
    BulkPayoutUploadResponseDto generateBulkPayoutFromExcel(MultipartFile excelFile, Date startDate, Date endDate, String language) throws Exception;
    ExcelTemplateResponseDto getExcelPayoutTemplateUrl();
    List<PrimaryPilotPayoutResponseDto> getLatestPayoutForPilot(String pilotCode, String language);
}
