/*
 * Reads reason records from the repository and converts each entity to a ReasonDto with Jackson's
 * convertValue, which copies properties by matching names. Lookups by id, by reason text with
 * sub-reason and category, and by category consider only active rows, while the full listing
 * returns every row. Single-row lookups throw PrimeException when nothing matches instead of
 * returning null.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.ReasonDto;
import com.dortavik.prime.tracking.pilot.common.enums.ReasonCategory;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Reason;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ReasonRepository;
import com.dortavik.prime.tracking.pilot.common.service.ReasonService;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReasonServiceImpl implements ReasonService {

  private static final Logger log = LoggerFactory.getLogger(ReasonServiceImpl.class);

  private final ReasonRepository reasonRepository;
  private final ObjectMapper objectMapper;

  @Override
  public List<ReasonDto> getAllReasons() {
    // findAll has no active filter, so inactive reasons are included here, unlike in the other
    // lookups.
    List<Reason> reasons = reasonRepository.findAll();
    List<ReasonDto> reasonDtos = new ArrayList<>();
    for (Reason reason : reasons) {
      reasonDtos.add(objectMapper.convertValue(reason, ReasonDto.class));
    }
    return reasonDtos;
  }

  @Override
  public ReasonDto findById(Long id) {
    // An inactive reason is treated the same as a missing one: both raise PrimeException with the
    // id in the message.
    Reason reason = reasonRepository.findByIdAndIsActiveTrue(id).orElseThrow(
        () -> new PrimeException("Unable to find reason with id: %s", id));
    return objectMapper.convertValue(reason, ReasonDto.class);
  }

  @Override
  public ReasonDto findActiveReasonByReasonAndSubReasonAndReasonCategory(
      String reason, String subReason, ReasonCategory reasonCategory) {
    // All three values must match one active row. A miss reports the reason, sub-reason and
    // category in the exception message.
    Reason reasonData =
        reasonRepository.findByReasonAndSubReasonAndReasonCategoryAndIsActiveTrue(reason,
            subReason, reasonCategory)
        .orElseThrow(
            () -> new PrimeException("Unable to find reason with reason: %s and subReason:"
                + " %s and category %s", reason, subReason, reasonCategory));
    return objectMapper.convertValue(reasonData, ReasonDto.class);
  }

  @Override
  public List<ReasonDto> findActiveReasonsByReasonCategory(ReasonCategory reasonCategory) {
    List<Reason> reasons = reasonRepository.findByReasonCategoryAndIsActiveTrue(reasonCategory);
    return reasons.stream()
        .map(reason -> objectMapper.convertValue(reason, ReasonDto.class))
        .collect(Collectors.toList());
  }

  /**
   * Both collaborators are supplied through this constructor and kept in final fields.
   */
  @ConstructorProperties({"reasonRepository", "objectMapper"})
  @Autowired
  public ReasonServiceImpl(final ReasonRepository reasonRepository,
      final ObjectMapper objectMapper) {
    this.reasonRepository = reasonRepository;
    this.objectMapper = objectMapper;
  }
}
