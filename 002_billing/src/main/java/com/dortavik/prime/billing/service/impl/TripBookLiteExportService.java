/*
 * Turns trip-book report rows into CSV text for the export framework that AbstractExportService
 * and ExportService belong to. addHeaderLine supplies the column titles, and handleRow turns one
 * TripBookReportLiteDto into the matching line. getExportJob loads the stored ExportJob record by
 * id. The header and handleRow list the same 26 columns in the same order, so a column added or
 * moved must be changed in both places. Absent values become blank cells rather than shifting
 * later columns.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.repository.mongo.ExportJobRepository;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.finance.service.exports.impl.AbstractExportService;
import com.dortavik.finance.utils.CollectionUtils;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.prime.billing.dto.TripBookReportLiteDto;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;

import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("tripBookLiteExportService")
public class TripBookLiteExportService extends AbstractExportService implements ExportService {

	private static final Logger log = LoggerFactory.getLogger(TripBookLiteExportService.class);

	private static final String TRIP_REPORT_HEADER = "  ";
	/**
	 * DATE_TIME_FORMAT is used for trip and invoice timestamps, while DATE_FORMAT is used only for
	 * LR dates.
	 */
	private static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";
	private static final String DATE_FORMAT = "dd/MMM/yyyy";
	private static final String CSV_SEPERATOR = ",";
	private static final String LINE_SEPERATOR = "\n";
	private static final String EMPTY_STRING = "";

	@Autowired
	private ExportJobRepository exportJobRepository;

	/**
	 * Column order here is the contract for handleRow: the nth title on this line names the nth
	 * value handleRow writes.
	 */
	public String addHeaderLine() {
		return "Book ID,Trip ID,Trip Start Date and Time,Trip End Date and Time,Vehicle Number,Vehicle Type,LR Date,GR Number"
				+ ",Freight Charges,Non-freight Charges,Fuel Surcharge,Detention Charges,Loading/Unloading Charges,Multiple Pickup/Delivery Charges"
				+ ",Green Tax Charges,Incidental Charges,Other Charges,Total Pre-tax Amount,Taxes,Invoice Amount,Invoice #,Invoice Status"
				+ ",Invoice Created At,Invoice Approval Date,Invoice Email Date,Invoice Dispatch Date";
	}

	@Override
	public ExportJob getExportJob(String id) {
		Optional<ExportJob> exportJobOptional = exportJobRepository.findById(id);
		if(!exportJobOptional.isPresent()) {
			throw new PrimeBillingException("Export Job not found!");
		}
		return exportJobOptional.get();
	}

	public String handleRow(Object obj, String context) {
		// Only TripBookReportLiteDto rows are handled. Any other type is logged and ends the
		// export with an INTERNAL_ERROR PrimeBillingException, so no malformed line is written.
		if(!(obj instanceof  TripBookReportLiteDto)) {
			log.error("Unknown object passed down to tripBookExportService. Returning...");
			throw new PrimeBillingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),"Internal error while handling rows!");
		}
		TripBookReportLiteDto dto = (TripBookReportLiteDto) obj;
		StringBuffer buffer = new StringBuffer();

		buffer.append(dto.getTripBookId()).append(CSV_SEPERATOR);
		buffer.append(dto.getJourneyId()).append(CSV_SEPERATOR);
		// Each nullable value is replaced by EMPTY_STRING when absent and is still followed by the
		// separator, so a missing value leaves its own cell and later columns keep their position.
		buffer.append(dto.getTripStartTimestamp()!=null ? dto.getTripStartTimestamp().toString(DATE_TIME_FORMAT) : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getTripEndTimestamp()!=null ? dto.getTripEndTimestamp().toString(DATE_TIME_FORMAT) : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(StringUtils.esacapeNull(dto.getVehicleNumber())).append(CSV_SEPERATOR);
		buffer.append(StringUtils.esacapeNull(dto.getVehicleType())).append(CSV_SEPERATOR);
		if(!CollectionUtils.isEmpty(dto.getLrDate())){
			// LR dates and GR numbers can be many per trip, so they are joined with commas and
			// then passed through escapeCsv. That call wraps text containing a comma in quotes,
			// which keeps the whole list in one cell. For example, GR numbers A1 and B2 become
			// A1,B2 and are written inside quotes. A single value with no comma or quote is
			// written unquoted.
			String lrDates = dto.getLrDate().stream().map(dt -> dt.toString(DATE_FORMAT)).collect(Collectors.joining(CSV_SEPERATOR));
			buffer.append(StringEscapeUtils.escapeCsv(lrDates)).append(CSV_SEPERATOR);
		} else {
			// An empty or null list still emits the separator, so the line keeps 26 columns.
			buffer.append(CSV_SEPERATOR);
		}
		if(!CollectionUtils.isEmpty(dto.getGrNumbers())){
			String grNumbers = dto.getGrNumbers().stream().collect(Collectors.joining(CSV_SEPERATOR));
			buffer.append(StringEscapeUtils.escapeCsv(grNumbers)).append(CSV_SEPERATOR);
		} else {
			buffer.append(CSV_SEPERATOR);
		}
		buffer.append(dto.getFreightCharges()!=null ? dto.getFreightCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getNonFreightCharges()!=null ? dto.getNonFreightCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getFuelSurcharge()!=null ? dto.getFuelSurcharge() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getDetentionCharges()!=null ? dto.getDetentionCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getLoadingUnloadingCharges()!=null ? dto.getLoadingUnloadingCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getMultiplePickupDeliveryCharges()!=null ? dto.getMultiplePickupDeliveryCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getGreenTaxCharges()!=null ? dto.getGreenTaxCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getIncidentalCharges()!=null ? dto.getIncidentalCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getOtherCharges()!=null ? dto.getOtherCharges() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getPreTaxAmount()!=null ? dto.getPreTaxAmount() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getTaxes()!=null ? dto.getTaxes() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getInvoiceAmount()!=null ? dto.getInvoiceAmount() : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(StringUtils.esacapeNull(dto.getInvoiceNumber())).append(CSV_SEPERATOR);
		buffer.append(StringUtils.esacapeNull(dto.getInvoiceStatus())).append(CSV_SEPERATOR);
		buffer.append(dto.getInvoiceCreationTimestamp()!=null ? dto.getInvoiceCreationTimestamp().toString(DATE_TIME_FORMAT) : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getInvoiceApprovalTimestamp()!=null ? dto.getInvoiceApprovalTimestamp().toString(DATE_TIME_FORMAT) : EMPTY_STRING).append(CSV_SEPERATOR);
		buffer.append(dto.getInvoiceEmailTimestamp()!=null ? dto.getInvoiceEmailTimestamp().toString(DATE_TIME_FORMAT) : EMPTY_STRING).append(CSV_SEPERATOR);
		// The last column has no trailing separator, and no line ending is added here.
		buffer.append(dto.getInvoiceDispatchTimestamp()!=null ? dto.getInvoiceDispatchTimestamp().toString(DATE_TIME_FORMAT) : EMPTY_STRING);

		return buffer.toString();
	}
}
