/*
 * Contract for loading banking transactions, either from an uploaded multipart file or from a list
 * of upload DTOs, with each path returning an UploadComponentResultDto.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.dto.payout.BankingTransactionUploadDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.UploadComponentResultDto;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface BankingTransactionService {

  /**
   * Declares Exception, so callers must handle or rethrow it.
   */
  UploadComponentResultDto uploadTransactionFromExcel(MultipartFile file) throws Exception;

  UploadComponentResultDto uploadComponents(List<BankingTransactionUploadDto> components);
}
