/*
 * Builds a report chosen by the request's report name, mails it as an Excel workbook to every
 * listed address, and returns the rows. generateReport asks getReport for the rows paired with
 * their row class. Only when rows exist does it write them into a fresh streaming workbook per
 * recipient through GenericReportGeneratorImpl and hand each workbook to
 * AsyncLazyService.sendEmail. The rows are returned either way, so an empty report sends no mail.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.report;

import com.dortavik.prime.tracking.pilot.common.dto.report.GenericReportRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.responseDto.CwhNearestHubDto;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.report.GenericReportService;
import com.dortavik.prime.tracking.pilot.common.service.report.reports.CwhNearestHubReportService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.util.excel.GenericReportGeneratorImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class GenericReportServiceImpl implements GenericReportService {

    private static final Logger log = LoggerFactory.getLogger(GenericReportServiceImpl.class);

    private final AsyncLazyService asyncLazyService;
    private final CwhNearestHubReportService cwhNearestHubReportService;

    @Autowired
    public GenericReportServiceImpl(AsyncLazyService asyncLazyService,
        CwhNearestHubReportService cwhNearestHubReportService) {
        this.asyncLazyService = asyncLazyService;
        this.cwhNearestHubReportService = cwhNearestHubReportService;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List generateReport(GenericReportRequestDto genericReportRequestDto) {

        // The key holds the rows, and the value holds the class the sheet writer uses to lay them
        // out.
        final Pair<List, Class> response = getReport(genericReportRequestDto);

        if (!CollectionUtils.isEmpty(response.getKey())) {

            // The report name serves as both the mail subject and the attachment file name.
            final String subject = genericReportRequestDto.getReportName().name();
            final String fileName = genericReportRequestDto.getReportName().name();

            // Every recipient is passed a workbook of its own, its sheet written before the mail
            // goes out: the mails are sent asynchronously, and a workbook can be written only once.
            if (!CollectionUtils.isEmpty(genericReportRequestDto.getMailId())) {
                genericReportRequestDto.getMailId().forEach(mailId -> {
                    final SXSSFWorkbook wb = new SXSSFWorkbook();
                    GenericReportGeneratorImpl.write(wb.createSheet(), response.getValue(), response.getKey());
                    asyncLazyService.sendEmail(mailId, subject, fileName, wb);
                });
            }

        }
        // Returned whether or not any mail was sent; for an unsupported report this is the empty
        // list from getReport.
        return response.getKey();
    }

    @SuppressWarnings("unchecked")
    private Pair<List, Class> getReport(GenericReportRequestDto genericReportRequestDto) {

        // Each supported report name maps to its own report service, so a new report needs a new
        // case here.
        switch (genericReportRequestDto.getReportName()) {
            case CWH_NEAREST_HUB:
                final List<CwhNearestHubDto> response =
                    cwhNearestHubReportService.getNearestHubReportForClientWareHouse(genericReportRequestDto);
                return new Pair<>(response, CwhNearestHubDto.class);
            // Unmatched report names yield an empty list, which makes generateReport skip writing
            // and mailing, so the paired class is never used.
            default: return new Pair<>(new ArrayList<>(), Long.class);
        }

    }
}
