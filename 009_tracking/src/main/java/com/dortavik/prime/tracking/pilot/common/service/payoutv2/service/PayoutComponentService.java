package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutUploadComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.UploadComponentResultDto;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * Creates, updates, filters and stores payout components for pilot payout transactions.
 */
public interface PayoutComponentService {

  /***
   * Generate components for a given transaction
   * @param transaction pass the transaction for which components need to be generated
   */
  List<PilotPayoutComponent> generateComponents(PilotPayoutTransaction transaction);

  /***
   * Update components for a given transaction
   * @param transaction transaction for which components need to be updated
   * @param payoutEvent provide event for which components need to be updated
   * @param remarks provide remarks for which components need to be updated
   */
  void updateComponents(PilotPayoutTransaction transaction, PayoutUploadComponentDto uploadDto,
                        PayoutEventDto payoutEvent, Map<Long, String> remarks);

  /**
   * Returns components after applying filters
   */
  List<PilotPayoutComponent> getComponents(List<CategoryDto> categoryDtoList,
      PilotPayoutTransaction transaction, List<PilotPayoutComponent> components,
      List<PayoutReference> references, boolean fromEndDay);

  /**
   * Returns a map of category and component
   */
  Map<CategoryDto, PilotPayoutComponent> getComponentMap(List<PilotPayoutComponent> components);

  /**
   * Upload Component from excel
   */
  UploadComponentResultDto uploadComponentsFromExcel(MultipartFile file,
      PilotPayoutTransactionType transactionType) throws Exception;

  /**
   * Component categories used for the given transaction type.
   */
  List<CategoryDto> getComponentCategories(PilotPayoutTransactionType transactionType);

  /**
   * Components for all given transaction ids in one call.
   */
  List<PilotPayoutComponent> getComponentsByTransactionIds(List<Long> transactionIds);

  /**
   * The active check is skipped, so inactive components are returned as well.
   */
  List<PilotPayoutComponent> getComponentsByTransactionIdIgnoreActiveCheck(Long transactionId);

  List<PilotPayoutComponent> save(List<PilotPayoutComponent> components);
}
