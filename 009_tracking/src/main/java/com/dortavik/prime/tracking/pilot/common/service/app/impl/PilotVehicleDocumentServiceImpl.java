/*
 * Builds the list of vehicle documents shown to a pilot, with names translated into the requested
 * language. getPilotVehicleDocumentsByVntId fetches the vehicle's document assets. It makes one
 * translation call covering those names plus the two GOI names. It returns the two GOI entries
 * first, built by addDefaultDocument from configured URLs, followed by every asset that has a
 * document type.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.DocumentAssetDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotVehicleDocumentResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.AssetType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.AssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotVehicleDocumentService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class PilotVehicleDocumentServiceImpl implements PilotVehicleDocumentService {

  @Value("${vehicle.goi.document.value}")
  private String GOIDocumentUrl;

  @Value("${vehicle.goi.cmvr.dda.value}")
  private String GOIDDADocumentUrl;

  @Autowired
  private TranslationService translationService;
  @Autowired
  private AssetTrackingApiService assetTrackingApiService;

  @Override
  public List<PilotVehicleDocumentResponseDto> getPilotVehicleDocumentsByVntId(String vehicleNumber, User user,
                                                                               String language) throws PrimeException {

    // The language check comes first, so a missing language fails before any remote call is made.
    if(language == null) {
      throw new PrimeException("Please specify language in headers");
    }

    List<PilotVehicleDocumentResponseDto> documentResponseDtos = new ArrayList<>();

    List<DocumentAssetDto> documentAssets = assetTrackingApiService.getDocumentAssetForVehicle(vehicleNumber);

    // A null or empty asset list is an error, rather than a response holding only the two default
    // entries.
    if(CollectionUtils.isEmpty(documentAssets)) {
      throw new PrimeException("No data found in assets-erp for "+ vehicleNumber);
    }

    List<String> documentNameList = documentAssets.stream().map(x -> x.getDocumentName()).collect(Collectors.toList());

    if (CollectionUtils.isEmpty(documentNameList)) {
      documentNameList = new ArrayList<>();
    }
    // The two GOI names are added so that the single translation call also covers the default
    // entries.
    documentNameList.add(AssetType.GOI.getName());
    documentNameList.add(AssetType.GOI_DOUBLE_DRIVER.getName());

    Map<String ,String> documentNameTranslationMap = translationService.getTranslationMap(documentNameList,language);

    // The GOI entry is given the plain document URL property. The double driver entry below gets the
    // DDA URL property.
    documentResponseDtos.add(addDefaultDocument(documentNameTranslationMap, Constants.GOVERNMENT_DOCUMENT_ID,
        AssetType.GOI, GOIDocumentUrl));

    documentResponseDtos.add(addDefaultDocument(documentNameTranslationMap, Constants.GOVERNMENT_DOCUMENT_DOUBLE_DRIVER,
        AssetType.GOI_DOUBLE_DRIVER, GOIDDADocumentUrl));

    // Assets with a null document type are left out of the response, although their names were
    // still sent for translation.
    documentAssets.forEach(pilotVehicleDocument -> {
      if (pilotVehicleDocument.getDocumentType() != null) {
        PilotVehicleDocumentResponseDto responseDto = PilotVehicleDocumentResponseDto.builder()
            .documentId(pilotVehicleDocument.getDocumentId())
            .documentType(pilotVehicleDocument.getDocumentType())
            .documentUrl(pilotVehicleDocument.getDocumentUrl())
            .name(pilotVehicleDocument.getDocumentName())
            .expiryTimestamp(pilotVehicleDocument.getExpiryUpto())
            .build();

        // When the map has no translation for the name, the asset's own name is kept.
        if (null != documentNameTranslationMap.get(pilotVehicleDocument.getDocumentName()))
          responseDto.setName(documentNameTranslationMap.get(pilotVehicleDocument.getDocumentName()));

        documentResponseDtos.add(responseDto);
      }
    });

    return documentResponseDtos;
  }

  /**
   * Builds a default entry with the given id, type and URL. Its name starts as the asset type name
   * and is replaced by the translation when the map has one.
   */
  private PilotVehicleDocumentResponseDto addDefaultDocument(Map<String ,String> documentNameTranslationMap, Long documentId,
                                                             AssetType assetType, String url) {

    PilotVehicleDocumentResponseDto responseDto =  PilotVehicleDocumentResponseDto.builder()
        .documentId(documentId)
        .documentType(assetType)
        .name(assetType.getName())
        .documentUrl(url)
        .build();

    if (null != documentNameTranslationMap.get(assetType.getName()))
      responseDto.setName(documentNameTranslationMap.get(assetType.getName()));

    return responseDto;
  }
}
