package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.RequiredDocumentDto;
import com.dortavik.prime.billing.entity.mongo.PodDataCaptureTemplate;
import com.dortavik.prime.billing.entity.mysql.TripBook;

import java.util.List;

/**
 * Contract for journey and trip book lookups: the POD data capture templates for a journey id, the
 * documents a trip book requires, and whether it is editable. It also sends a contract update
 * trigger for a list of trip books.
 */
public interface ExternalClientService {

  List<PodDataCaptureTemplate> buildDataUploadToolTemplateForJourneyId(Long journeyId);

  RequiredDocumentDto getRequiredDocuments(Long tripBookId);

  Boolean isTripEditable(Long tripBookId);

  void sendTriggerForContractUpdate(List<TripBook> tripBooks);
}
