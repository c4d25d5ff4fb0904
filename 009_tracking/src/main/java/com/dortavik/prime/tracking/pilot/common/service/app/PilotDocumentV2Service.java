/*
 * Declares two document operations. Both take a trip id, a pilot id and a document reference id,
 * and both can throw PrimeException and InvalidAccessTokenException.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.UploadDocumentResponse;
import com.dortavik.prime.tracking.pilot.common.enums.app.DocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface PilotDocumentV2Service {

  /**
   * Takes one DocumentType and ImageSide with several files in one call, and returns a list of
   * UploadDocumentResponse.
   */
  List<UploadDocumentResponse> uploadDocument(DocumentType documentType,
      ImageSide imageType, Long tripId, Long pilotId, Long documentRefId,
      List<MultipartFile> file) throws PrimeException, InvalidAccessTokenException;

  /**
   * Takes a list of DocumentType values where upload takes one, adds an Integer documentId, and
   * can also throw InvalidActionException.
   */
  Boolean submitDocument(List<DocumentType> documentType,
      Long tripId, Long pilotId, Long documentRefId, Integer documentId)
      throws PrimeException, InvalidAccessTokenException, InvalidActionException;
}
