/*
 * Answers journey-keyed queries using the TripBook found by journey id: which data-capture
 * template blocks to show, which documents are required and whether an LR is required, and whether
 * the trip may still be edited. It also posts the journey ids of given trip books to the vehicle
 * tracking service's pod/digitize/update_fields endpoint. Each lookup returns null for a null
 * journey id.
 */
package com.dortavik.prime.billing.service.impl;

import com.dortavik.cms.constants.ResponseStatus;
import com.dortavik.finance.response.Response;
import com.dortavik.prime.billing.dto.RequiredDocumentDto;
import com.dortavik.prime.billing.entity.mongo.PodDataCaptureTemplate;
import com.dortavik.prime.billing.entity.mysql.ClientCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.MiscellaneousDetail;
import com.dortavik.prime.billing.entity.mysql.PodCustomFieldDetail;
import com.dortavik.prime.billing.entity.mysql.ScannedDocumentDetail;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.DataType;
import com.dortavik.prime.billing.enums.InputType;
import com.dortavik.prime.billing.enums.PodRequirement;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.exceptions.PrimeBillingException;
import com.dortavik.prime.billing.repository.mongo.PodDataCaptureTemplateRepository;
import com.dortavik.prime.billing.service.ExternalClientService;
import com.dortavik.prime.billing.service.TripBookService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class ExternalClientServiceImpl implements ExternalClientService {

  @Autowired
  private PodDataCaptureTemplateRepository podDataCaptureTemplateRepository;

  @Autowired
  private TripBookService tripBookService;

  /**
   * Base URL joined to pod/digitize/update_fields by plain concatenation, so it must end with its
   * own separator.
   */
  @Value("${vehicle.tracking.url}")
  private String vehicleTrackingUrl;

  @Autowired
  RestTemplate restTemplate;

  @Override
  @Transactional
  public List<PodDataCaptureTemplate> buildDataUploadToolTemplateForJourneyId(Long journeyId) {

    // A null id yields null rather than an error; an unknown id, checked below, throws
    // BAD_REQUEST.
    if (journeyId == null) return null;

    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(journeyId);

    List<PodDataCaptureTemplate> dataBlocks = podDataCaptureTemplateRepository.findByIsActiveIsTrue();

    if (tripBook == null)
      throw new PrimeBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "No entry exists for Journey id : " + journeyId.toString());

    List<PodDataCaptureTemplate> updatedDataBlocks = new ArrayList<>();
    // Blocks keep their stored order; only the two custom-field blocks are rebuilt, and every
    // other block is passed through unchanged.
    for (PodDataCaptureTemplate dataBlock : dataBlocks) {
      if (dataBlock.getName().equals("CUSTOM_CLIENT_FIELDS")) {
        dataBlock = buildClientFieldDataBlock(dataBlock, tripBook.getClientCustomFieldDetails());
      } else if (dataBlock.getName().equals("CUSTOM_POD_FIELDS")) {
        dataBlock = buildPodFieldDataBlock(dataBlock, tripBook.getPodCustomFieldDetails());
      }
      updatedDataBlocks.add(dataBlock);
    }

    return updatedDataBlocks;
  }

  @Override
  @Transactional
  public RequiredDocumentDto getRequiredDocuments(Long journeyId) {
    if (journeyId == null) return null;
    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(journeyId);
    if (tripBook == null) {
      // An unknown trip is not an error here: it gets an empty document list with LR required.
      return RequiredDocumentDto.builder().requiredDocumentNames(Collections.emptyList()).isLrRequired(true).build();
    }
    return RequiredDocumentDto
        .builder()
        .requiredDocumentNames(buildDocumentNames(tripBook))
        .isLrRequired(getPodRequirement(tripBook))
        .build();
  }

  @Override
  public Boolean isTripEditable(Long journeyId) {
    if (journeyId == null)
      return null;

    // Once billing has started or finished the trip is locked; any other status, including a null
    // one, counts as editable.
    List<TripBookStatus> nonEditableStatus =
        new ArrayList<TripBookStatus>() {{
          add(TripBookStatus.BILLING_IN_PROGRESS);
          add(TripBookStatus.BILLED);
        }};

    TripBook tripBook = tripBookService.getTripBookEntryByJourneyId(journeyId);
    // Unlike the other lookups, a missing trip book throws here instead of returning a default.
    if (tripBook != null) {
      return !nonEditableStatus.contains(tripBook.getTripBookStatus());
    } else
      throw new PrimeBillingException("No Trip Book Entry for Journey Id " + journeyId + " exists.");
  }

  @Override
  public void sendTriggerForContractUpdate(List<TripBook> tripBooks) {
    // The journey ids form the request body of the POST; the response is not read.
    List<String> journeyIds = tripBooks.stream().map(TripBook::getJourneyId).collect(Collectors.toList());

    HttpHeaders headers = new HttpHeaders();
    HttpEntity<?> entity = new HttpEntity<>(journeyIds, headers);

    UriComponentsBuilder builder =
        UriComponentsBuilder.fromHttpUrl(vehicleTrackingUrl + "pod/digitize/update_fields");

    restTemplate
        .exchange(builder.build().encode().toUri(), HttpMethod.POST, entity, Response.class);

  }

  /**
   * Replaces the block's children with one active text field per client custom field, named and
   * labelled by the field name; no details leaves an empty child list, clearing whatever the
   * stored block had.
   */
  private PodDataCaptureTemplate buildClientFieldDataBlock(PodDataCaptureTemplate block, List<ClientCustomFieldDetail> details) {
    List<PodDataCaptureTemplate.ChildComponent> childComponents = new ArrayList<>();
    if (!CollectionUtils.isEmpty(details)) {
      for (ClientCustomFieldDetail detail : details) {
        childComponents.add(PodDataCaptureTemplate.ChildComponent.builder().displayName(detail.getFieldName())
            .name(detail.getFieldName()).inputType(InputType.TEXT).dataType(DataType.STRING).isActive(Boolean.TRUE).build());
      }
    }
    block.setChildComponents(childComponents);
    return block;
  }

  /**
   * Same rebuild as the client block, for the trip's POD custom fields.
   */
  private PodDataCaptureTemplate buildPodFieldDataBlock(PodDataCaptureTemplate block, List<PodCustomFieldDetail> details) {
    List<PodDataCaptureTemplate.ChildComponent> childComponents = new ArrayList<>();
    if (!CollectionUtils.isEmpty(details)) {
      for (PodCustomFieldDetail detail : details) {
        childComponents.add(PodDataCaptureTemplate.ChildComponent.builder().displayName(detail.getFieldName())
            .name(detail.getFieldName()).inputType(InputType.TEXT).dataType(DataType.STRING).isActive(Boolean.TRUE).build());
      }
    }
    block.setChildComponents(childComponents);
    return block;
  }

  /**
   * Keeps the names of scanned documents not starting with POD-, since matches needs the whole
   * name to fit the pattern: e.g. POD-1 is dropped, LR-POD kept.
   */
  private List<String> buildDocumentNames(TripBook tripBook) {
    return tripBook
        .getScannedDocumentDetails()
        .stream()
        .filter(doc -> !doc.getDocumentName().matches("POD-.*"))
        .map(ScannedDocumentDetail::getDocumentName)
        .collect(Collectors.toList());
  }

  /**
   * Returns false only when some POD_REQUIREMENT detail holds NO_POD; no such detail, or any other
   * value, means true, which getRequiredDocuments reports as isLrRequired.
   */
  private Boolean getPodRequirement(TripBook tripBook) {
    for (MiscellaneousDetail detail : tripBook.getMiscellaneousDetails()) {
      if (detail.getFieldName().equals("POD_REQUIREMENT")
          && PodRequirement.NO_POD.name().equals(detail.getFieldValue())) {
        return false;
      }
    }
    return true;
  }
}
