package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.AnnexureDTO;
import com.dortavik.prime.billing.dto.AnnexureLiteDTO;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Contract for listing, generating and downloading annexures: client annexures keyed by customer
 * code, source annexures by source code, and single header and data rows. The lite listing returns
 * AnnexureLiteDTO instead of AnnexureDTO.
 */
public interface AnnexureService {

  List<AnnexureDTO> getClientAnnexures(String customerCode);

  AnnexureDTO generateSourceAnnexure(String sourceCode);

  AnnexureDTO generateClientAnnexure(AnnexureDTO annexureDto);

  String getHeaderRow(String customerCode);

  String getAnnexureDataRow(String sourceCode, Long tripBookId);

  List<AnnexureLiteDTO> getClientAnnexuresLite(String customerCode);

  /**
   * Returns the whole HTTP response, so status and headers travel with the bytes.
   */
  ResponseEntity<byte[]> downloadClientAnnexure(String customerCode);

}
