/*
 * Works out which documents a pilot must photograph at a client warehouse stop of a journey,
 * stores the uploaded images, and passes them on to the POD endpoints of the vehicle service. The
 * required list merges document templates stored as tagged app resources with contract documents
 * fetched for the stop. Uploads put each file and a compressed thumbnail in S3 and keep them as
 * PilotCwhDocument rows. Rows with isActive true are the current set, and a re-upload turns off
 * older rows with the same name and side. Submission sends the active rows to POD and writes back
 * the image ids and submitted timestamps it returns. Status reads combine POD's answer with the
 * stored rows and translate comments into the pilot's language.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.app.CWHDocumentUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PassDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.ImageInfo;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.PodDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.UploadedDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.DocumentInfo;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.UploadDocumentResponse;
import com.dortavik.prime.tracking.pilot.common.dto.events.PilotCWHDocumentEvent;
import com.dortavik.prime.tracking.pilot.common.dto.external.CmsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.pod.ContractDocumentDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pod.PilotAppInfoResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.DocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotCwhDocument;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotCwhDocumentRepository;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.PODImageUploadDto;
import com.dortavik.prime.tracking.pilot.common.util.ImageUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class PilotAppDocumentServiceImpl implements PilotAppDocumentService {

  private static final Logger log = LoggerFactory.getLogger(PilotAppDocumentServiceImpl.class);

  /**
   * Bucket that holds the sample document images; getPreSignedUrl signs GET links against it.
   */
  @Value("${cms.sample.document.bucket}")
  private String CMS_SAMPLE_DOCUMENT_BUCKET;

  @Value("${vehicle.internalurl}")
  private String VEHICLE_BASE_URL;

  @Value("${cms.portal.url}")
  private String CMS_BASE_URL;

  /**
   * Bucket that receives both the uploaded document images and their thumbnails.
   */
  @Value("${aws.s3.dortavik.pod.bucketName}")
  private String bucketName;

  @Value("${aws.s3.dortavik.baseURL}")
  private String baseURL;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private PrimeRestClient primeRestClient;

  /**
   * Because the injection is lazy, Spring supplies a proxy and resolves the real bean on first
   * use. In the code shown, only processEvent calls it.
   */
  @Lazy
  @Autowired
  private AsyncLazyService asyncLazyService;

  @Autowired
  private TranslationService translationService;

  @Autowired
  private PilotAppSessionService pilotAppSessionService;

  @Autowired
  private PilotAppResourceService pilotAppResourceService;

  @Autowired
  private PilotAppGeneralService pilotAppGeneralService;

  @Autowired
  private PilotCwhDocumentRepository pilotCwhDocumentRepository;

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Autowired
  private PilotAppUserPropertyService pilotPropertyService;

  private String getPreSignedUrl(String sampleUrl) throws PrimeException {
    // Set the presigned URL to expire after one hour.

    try {
      log.info("sample url {}", sampleUrl);
      sampleUrl = URLDecoder.decode(sampleUrl, StandardCharsets.UTF_8.name());

      log.info("decoded sample url {}", sampleUrl);

      String clientRegion = "ap-southeast-1";
      // This local variable shadows the bucketName field, so the signed object is looked up in the
      // sample-document bucket and not in the POD upload bucket.
      String bucketName = CMS_SAMPLE_DOCUMENT_BUCKET;
      String[] split = sampleUrl.split("pilotApp"
          .concat("/"));
      // With no "pilotApp/" in the decoded link, split returns a single element and no key can be
      // formed. If the marker occurs twice, split[1] holds only the text between the first two
      // occurrences.
      if (split.length < 2) {
        throw new PrimeException("Invalid url!!");
      }
      String objectKey = split[1];
      // the key inside the bucket keeps the pilotApp/ prefix
      objectKey = "pilotApp/".
              concat(objectKey);
      log.info("objectKey {}", objectKey);

      // A new client is built on every call, using the AP_SOUTHEAST_1 region and EC2
      // instance-profile credentials.
      AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
              .withRegion(Regions.AP_SOUTHEAST_1)
              .withCredentials(new InstanceProfileCredentialsProvider(false))
              .build();
      Date expiration = new Date();
      long expTimeMillis = expiration.getTime();
      // 1000 * 60 * 60 = 3,600,000 ms is added to the current time.
      expTimeMillis += 1000 * 60 * 60;
      expiration.setTime(expTimeMillis);
      log.info("Generating pre-signed URL. bucket {}, objectKey {}", bucketName, objectKey);
      GeneratePresignedUrlRequest generatePresignedUrlRequest =
              new GeneratePresignedUrlRequest(bucketName, objectKey)
                      .withMethod(HttpMethod.GET)
                      .withExpiration(expiration);
      URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
      System.out.println("Pre-Signed URL: " + url.toString());
      return url.toString();
    } catch (UnsupportedEncodingException e) {
      log.error("error while generating the presigned url, cannot url decode! {}", e);
    } catch (AmazonServiceException e) {
      log.error("error while generating the presigned url {}", e);
    } catch (SdkClientException e) {
      log.error("S3 couldn't be contacted for a response, or the client {}", e);
    } catch (Exception ex) {
      log.error("Exception while generating presigned url", ex);
    }
    throw new PrimeException("Unable To generate Pre-signed URL");
  }

  /**
   * Fetches this stop's section from the remote service and then builds the combined list from it.
   * When no section is found, the second step gets null and returns only the stop-type template
   * documents.
   */
  @Override
  public List<DocumentInfo> getDocumentInfo(Long journeyId, ClientWarehouseType clientWarehouseType,
      String oneWayContractRouteCode) {
    return this.getDocumentInfo(this.getLoadingUnLoadingInfoDTO(journeyId, clientWarehouseType,
        oneWayContractRouteCode), clientWarehouseType);
  }

  /**
   * Picks the section that matches the stop type: ORIGIN gives the loading info, TOUCHING gives
   * the touching info and DESTINATION gives the unloading info. A null type also returns null
   * here, because the helper returns null before the switch is reached, so the switch never sees a
   * null.
   */
  @Override
  public PilotAppInfoResponseDTO.PilotAppInfoDTO getLoadingUnLoadingInfoDTO(Long journeyId,
      ClientWarehouseType clientWarehouseType, String oneWayContractRouteCode) {
    PilotAppInfoResponseDTO cmsResponse = getDocumentInfoFromCms(clientWarehouseType, journeyId,
        oneWayContractRouteCode);

    log.info("CmsResponse received :  {}", cmsResponse);

    if (cmsResponse == null) {
      return null;
    }

    switch (clientWarehouseType) {
      case ORIGIN:
        return cmsResponse.getLoadingInfo();
      case TOUCHING:
        return cmsResponse.getTouchingInfo();
      case DESTINATION:
        return cmsResponse.getUnloadingInfo();
      default:
        return null;
    }
  }

  /**
   * Resolves the tracking node to its journey, then the journey to its indent's route code, then
   * builds the required list and attaches the active uploads for this journey and node. The node
   * id serves as the cwhId. The method returns null when the tracking record, journey id, indent
   * or route code is missing. It returns an empty list when nothing is required.
   */
  @Override
  public List<UploadedDocumentInfoDto> getUploadDocumentList(Long vntId) throws PrimeException {

    log.info("doc-list vntId {}", vntId);
    VehicleNodeTrackingDto vehicleNodeTracking = this.vehicleTrackingTriggerService
        .getVehicleTrackingInfoByVntId(vntId);

    log.info("doc-list VehicleNodeTrackingDto {}", vehicleNodeTracking);
    if (null == vehicleNodeTracking || null == vehicleNodeTracking.getJourneyId()) {
      return null;
    }
    IndentDto indentDto = this.pilotAppGeneralService
        .getIndenDtoByJourneyId(vehicleNodeTracking.getJourneyId());

    log.info("doc-list indentDto {}", indentDto);
    if (null == indentDto || null == indentDto.getOneWayContractRouteCode()) {
      return null;
    }
    List<DocumentInfo> documentInfoList = this.getDocumentInfo(vehicleNodeTracking.getJourneyId(),
        this.pilotAppGeneralService.getClientWarehouseType(vntId),
        indentDto.getOneWayContractRouteCode());

    log.info("doc-list documentInfoList {}", documentInfoList);
    List<PilotCwhDocument> uploadedDocuments = this.pilotCwhDocumentRepository
        .findByJourneyIdAndCwhIdAndIsActiveIsTrue(vehicleNodeTracking.getJourneyId(),
            vehicleNodeTracking.getNodeId());

    log.info("doc-list uploadedDocuments {}", uploadedDocuments);
    List<UploadedDocumentInfoDto> retVal = new ArrayList<>();

    // Grouping the uploads by document name lets each required entry find its images with a single
    // lookup.
    Map<String, List<PilotCwhDocument>> uploadedDocNameToListMap = uploadedDocuments.stream()
        .collect(Collectors.groupingBy(PilotCwhDocument::getDocumentName));

    // Only required documents produce entries, so an upload whose name matches no required
    // document is left out.
    if (!CollectionUtils.isEmpty(documentInfoList)) {

      documentInfoList.forEach(docInfo -> {
        UploadedDocumentInfoDto tmpDto = new UploadedDocumentInfoDto(docInfo.getName(),
            UploadedDocumentInfoDto.getFormattedDisplayName(docInfo.getName()),
            docInfo.getIsRequired(),
            null,
            docInfo.getDocumentSide(),
            docInfo.getCompeleteImageUrl(),
            this.getImageInfoList(docInfo, uploadedDocNameToListMap));
        retVal.add(tmpDto);
      });
    }
    log.info("doc-list retVal size {}", retVal.size());
    return retVal;
  }

  /**
   * Returns the uploads for one required document. When the document has no side, every upload
   * with that name is returned. Otherwise only uploads with the same side are returned. Example:
   * for "RC" with side FRONT and uploads FRONT, FRONT, BACK, the result holds two images. With no
   * uploads under the name, the result is empty.
   */
  private List<ImageInfo> getImageInfoList(DocumentInfo docInfo,
      Map<String, List<PilotCwhDocument>> uploadedDocNameToListMap) {

    List<ImageInfo> retVal = new ArrayList<>();
    if (uploadedDocNameToListMap.containsKey(docInfo.getName())) {
      List<PilotCwhDocument> docs = uploadedDocNameToListMap.get(docInfo.getName());

      if (docInfo.getDocumentSide() == null) {
        docs.forEach(doc -> retVal.add(this.convertToImageInfo(doc)));
      } else {
        Map<ImageSide, List<PilotCwhDocument>> docSideToImgListMap = docs.stream()
            .collect(Collectors.groupingBy(PilotCwhDocument::getDocumentSide));

        Set<ImageSide> keySet = docSideToImgListMap.keySet();
        if (keySet.contains(docInfo.getDocumentSide())) {

          List<PilotCwhDocument> uploadedImages = docSideToImgListMap.get(docInfo.getDocumentSide());
          uploadedImages.forEach(img -> retVal.add(this.convertToImageInfo(img)));
        }
      }
    }
    return retVal;
  }

  /**
   * Every stored row maps to status PENDING with a null second argument, whatever POD has recorded
   * for it.
   */
  private ImageInfo convertToImageInfo(PilotCwhDocument doc) {
    return new ImageInfo(doc.getImageId(),
        null,
        doc.getImageUrl(),
        doc.getThumbnailUrl(),
        ImageInfo.ImageStatus.PENDING,
        doc.getCreatedBy(),
        doc.getCreatedTimestamp(),
        doc.getSubmittedTimestamp());
  }

  /**
   * Builds the required list for one stop. The stop type's default templates come first, then one
   * entry per contract document in cwhInfo. All tags are fetched in a single resource query, and
   * each template is parsed from its JSON resourceInfo.
   */
  @Override
  public List<DocumentInfo> getDocumentInfo(
      PilotAppInfoResponseDTO.PilotAppInfoDTO cwhInfo, ClientWarehouseType clientWarehouseType) {
    List<DocumentInfo> retVal = new ArrayList<>();

    // These two tags are requested for every stop type because the contract-document loop below
    // takes its sample images from them.
    List<PilotAppResourceTag> docTags = new ArrayList<>();
    docTags.add(PilotAppResourceTag.OTHER_DETENTION_DOCUMENTS);
    docTags.add(PilotAppResourceTag.DEFAULT_SAMPLE_DOCUMENT);

    switch (clientWarehouseType) {

      case ORIGIN:
        docTags.add(PilotAppResourceTag.DEFAULT_LOADING_DOCUMENT_LR);
        docTags.add(PilotAppResourceTag.DEFAULT_LOADING_DOCUMENT_EWB);
        break;
      case TOUCHING:
        docTags.add(PilotAppResourceTag.DEFAULT_TOUCHING_DOCUMENTS);
        break;
      case DESTINATION:
        docTags.add(PilotAppResourceTag.DEFAULT_UNLOADING_DOCUMENTS);
        break;
      default:
        break;
    }

    Map<PilotAppResourceTag, List<PilotAppResource>> documentResourcesMap = pilotAppResourceService
        .getByPilotResourceTypeAndPilotResourceTags(PilotAppResourceType.DOCUMENTS, docTags);
    switch (clientWarehouseType) {

      case ORIGIN:
        List<DocumentInfo> loadingDocList = getDocumentsList(documentResourcesMap,
            PilotAppResourceTag.DEFAULT_LOADING_DOCUMENT_LR);
        // getDocumentsList returns a fresh ArrayList, so appending the EWB entries is possible; LR
        // entries come first.
        loadingDocList.addAll(getDocumentsList(documentResourcesMap,
            PilotAppResourceTag.DEFAULT_LOADING_DOCUMENT_EWB));
        if (!CollectionUtils.isEmpty(loadingDocList)) {
          retVal.addAll(loadingDocList);
        }
        break;
      case TOUCHING:
        List<DocumentInfo> touchingDocList = getDocumentsList(documentResourcesMap,
            PilotAppResourceTag.DEFAULT_TOUCHING_DOCUMENTS);
        if (!CollectionUtils.isEmpty(touchingDocList)) {
          retVal.addAll(touchingDocList);
        }
        break;
      case DESTINATION:
        List<DocumentInfo> unloadingDocList = getDocumentsList(documentResourcesMap,
            PilotAppResourceTag.DEFAULT_UNLOADING_DOCUMENTS);
        if (!CollectionUtils.isEmpty(unloadingDocList)) {
          retVal.addAll(unloadingDocList);
        }
        break;
      default:
        break;

    }

    // Without stop info, only the stop-type templates are returned.
    if (cwhInfo != null) {

      List<DocumentInfo> defaultDocs =
          getDocumentsList(documentResourcesMap, PilotAppResourceTag.DEFAULT_SAMPLE_DOCUMENT);

      List<DocumentInfo> documentsList =
          getDocumentsList(documentResourcesMap, PilotAppResourceTag.OTHER_DETENTION_DOCUMENTS);
      // If two detention resources share a name, the first one is kept.
      Map<String, DocumentInfo> docNameToDocMap = documentsList.stream()
          .collect(
              Collectors.toMap(x -> x.getName(), x -> x, (x1, x2) -> x1));

      List<ContractDocumentDTO> documentDTOList = cwhInfo.getContractDocumentDTO();

      documentDTOList.forEach(x -> {

        String sampleImageUrl = null;
        // The sample image comes from the detention resource with the same name. If there is none,
        // it comes from the first default sample document. It stays null when both are missing.
        if ((!CollectionUtils.isEmpty(docNameToDocMap)) &&
            docNameToDocMap.containsKey(x.getDocumentName())) {
          sampleImageUrl = docNameToDocMap.get(x.getDocumentName()).getSampleImageUrl();
        }

        if (sampleImageUrl == null && !CollectionUtils.isEmpty(defaultDocs)) {
          sampleImageUrl = defaultDocs.get(0).getSampleImageUrl();
        }

        String url = x.getDocumentSample();

        if (url != null && url.contains("pilotApp")) {
          try {
            url = getPreSignedUrl(url);
          } catch (PrimeException e) {
            // fall back to the sample image url
            url = sampleImageUrl;
          }
        } else {
          url = sampleImageUrl;
        }
        // Both the fallback sample image and the chosen URL are stored on the entry, together with
        // the contract's required flag and side.
        DocumentInfo documentInfo =
            new DocumentInfo(null, x.getDocumentName(), sampleImageUrl, url, x.getIsRequired(),
                x.getDocumentSide());
        retVal.add(documentInfo);
      });
    }

    return retVal;
  }

  /**
   * Reads the CMS trip endpoint. Any exception, including one from a null journeyId or a null REST
   * response, makes the method return null.
   */
  public PilotAppInfoResponseDTO getDocumentInfoFromCms(Long journeyId) {
    try {
      String url = CMS_BASE_URL + "/application/pilot-app/trip/" + journeyId.toString()
          + "/document";
      ParameterizedTypeReference<CmsResponse<PilotAppInfoResponseDTO>> typeReference
          = new ParameterizedTypeReference<CmsResponse<PilotAppInfoResponseDTO>>() {
      };
      return primeRestClient.get(url, null, typeReference, true, true).getResponse();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Route-based variant of the CMS read. Unlike the journey variant, nothing here is caught, so
   * failures of the REST call reach the caller.
   */
  private PilotAppInfoResponseDTO getDocumentInfoFromCms(String routeCode) {
    String url = CMS_BASE_URL + "/application/pilot-app/route/" + routeCode + "/document";
    ParameterizedTypeReference<CmsResponse<PilotAppInfoResponseDTO>> typeReference
        = new ParameterizedTypeReference<CmsResponse<PilotAppInfoResponseDTO>>() {
    };
    return primeRestClient.get(url, null, typeReference, true, true).getResponse();
  }

  /**
   * Asks the vehicle service for the required documents of a stop. A null type short-circuits to
   * null, while a null journeyId or routeCode ends up in the query as the text "null" through
   * string concatenation.
   */
  private PilotAppInfoResponseDTO getDocumentInfoFromCms(ClientWarehouseType clientWarehouseType,
      Long journeyId, String routeCode) {

    if (clientWarehouseType == null) {
      return null;
    }

    // The path is appended to VEHICLE_BASE_URL with no separator, unlike the "/pod/..." paths used
    // further down, and the route code is not URL-encoded.
    String url = VEHICLE_BASE_URL + "pod/internal/required_document_info"
        + "?clientWarehouseType=" + clientWarehouseType + "&journeyId=" + journeyId
        + "&routeCode=" + routeCode;

    log.info("getDocumentInfoFromCms url {}", url);
    ParameterizedTypeReference<CmsResponse<PilotAppInfoResponseDTO>> typeReference
        = new ParameterizedTypeReference<CmsResponse<PilotAppInfoResponseDTO>>() {
    };

    CmsResponse<PilotAppInfoResponseDTO> response = primeRestClient
        .get(url, null, typeReference, true, true);
    // A null envelope returns null instead of throwing, which getLoadingUnLoadingInfoDTO depends
    // on.
    return response == null ? null : response.getResponse();
  }

  /**
   * Parses each resource under the tag into a DocumentInfo. Entries whose JSON cannot be read are
   * logged and skipped. A missing or empty tag returns an empty mutable list, never null.
   */
  private List<DocumentInfo> getDocumentsList(
    Map<PilotAppResourceTag, List<PilotAppResource>> documentResourcesMap,
    PilotAppResourceTag tag) {
    List<DocumentInfo> retVal = new ArrayList<>();

    List<PilotAppResource> docs = documentResourcesMap.get(tag);

    if (CollectionUtils.isEmpty(docs)) {
      return retVal;
    }

    for (PilotAppResource doc : docs) {
      try {
        DocumentInfo documentInfo = objectMapper.readValue(doc.getResourceInfo(), DocumentInfo.class);
        retVal.add(documentInfo);
      } catch (IOException e) {
        log.error("error converting document resource to class {}", doc.toString());
      }
    }
    return retVal;
  }

  /**
   * Validates the input, stamps the current user on the DTO, puts every file in S3 and builds
   * unsaved rows. Only on re-upload does it push those rows to POD and turn off the older matching
   * rows. It then saves the new rows and maps them to responses. On a first upload the rows are
   * saved with no image id; submitDocumentsToPodService fills that in later.
   */
  private List<UploadDocumentResponse> uploadCWHDocument(
    Long cwhId, Long journeyId, CWHDocumentUploadDto cwhDocumentUploadDto, DocumentType documentType)
      throws PrimeException {

    if (null == cwhDocumentUploadDto || CollectionUtils.isEmpty(cwhDocumentUploadDto
        .getDocumentMultipartList())) {
      log.error("CWHDocumentUploadDto or multipart list is null!!");
      throw new PrimeException("CWHDocumentUploadDto or multipart list cannot be null");
    }
    if (null == cwhId || null == journeyId) {
      throw new PrimeException("CWH and journeyId cannot be null");
    }

    // UserContext.current() must already be set on this thread; sendDataToPod reads it again for
    // every row.
    Long userId = UserContext.current().getUserId();
    log.info("Pilot pod userId {} {} ", userId, cwhDocumentUploadDto);
    cwhDocumentUploadDto.setUploadedByUserId(userId);

    // This list cannot be empty here, because the check above rejects an empty file list and each
    // file either adds one row or throws.
    List<PilotCwhDocument> uploadedDocuments = this.upload(cwhId, journeyId, cwhDocumentUploadDto);
    log.info("Pilot pod uploadedDocuments {}", uploadedDocuments);

    List<PODImageUploadDto> imagesSentToPOD = new ArrayList<>();
    Map<String, PODImageUploadDto> imageIdToImageSentToPodMap = null;

    if (cwhDocumentUploadDto.isReUpload()) {

      // Unlike submission, the re-upload path stamps the current time as the submitted timestamp.
      imagesSentToPOD = this.sendDataToPod(cwhId, journeyId, uploadedDocuments, DateTime.now());

      log.info("Pilot pod imagesSentToPOD {}", imagesSentToPOD);

      List<String> reUploadedDocNames = new ArrayList<>();

      // POD gets rows that are not saved yet and so have no ids, which is why its answer is
      // matched by image url here rather than by id, as all files of one upload share the
      // document name; on a duplicate url the first entry wins.
      imageIdToImageSentToPodMap = imagesSentToPOD.stream()
          .filter(x -> null != x)
          .collect(
              Collectors.toMap(x -> x.getUrl(), x -> x, (x1, x2) -> x1));

      // A row whose URL POD did not echo back keeps a null image id and timestamp, but it is still
      // saved below.
      if (!CollectionUtils.isEmpty(imageIdToImageSentToPodMap)) {
        for (PilotCwhDocument p : uploadedDocuments) {
          if (null != imageIdToImageSentToPodMap.get(p.getImageUrl())) {
            PODImageUploadDto podImageUploadDto = imageIdToImageSentToPodMap.get(p.getImageUrl());
            p.setImageId(podImageUploadDto.getImageId());
            p.setSubmittedTimestamp(podImageUploadDto.getUploadedTimestamp());
            reUploadedDocNames.add(p.getDocumentName());
          }
        }
      }

      log.info("Pilot pod imageIdToImageSentToPodMap {}", imageIdToImageSentToPodMap);
      log.info("Pilot pod PilotCwhDocument {}", uploadedDocuments);

      // Old active rows with the re-uploaded names and the same side are turned off before the new
      // rows are saved, so the query cannot return the new rows themselves.
      if (!CollectionUtils.isEmpty(reUploadedDocNames)) {
        // Objects.equals lets a null side on the upload match old rows that also have a null side.
        List<PilotCwhDocument> docs = pilotCwhDocumentRepository
            .findByJourneyIdAndCwhIdAndDocumentNameInAndIsActiveIsTrue(journeyId, cwhId, reUploadedDocNames)
            .stream()
            .filter(x -> Objects.equals(x.getDocumentSide(), cwhDocumentUploadDto.getDocumentSide()))
            .collect(Collectors.toList());

        log.info("Pilot pod removing old uploads ... docs ids {}", docs.stream().map(x -> x.getId())
            .collect(Collectors.toList()));

        docs.forEach(x -> x.setIsActive(Boolean.FALSE));
        pilotCwhDocumentRepository.saveAll(docs);
      }

    }

    // If sendDataToPod threw above, this save never runs, although the files are already in S3.
    List<PilotCwhDocument> saveList = pilotCwhDocumentRepository.saveAll(uploadedDocuments);
    log.info("Pilot pod saveList {}", saveList);

    List<UploadDocumentResponse> retVal = saveList.stream().map(x ->
        new UploadDocumentResponse(
            x.getImageId(),
            UploadedDocumentInfoDto.getFormattedDisplayName(x.getDocumentName()),
            x.getImageUrl(),
            x.getThumbnailUrl())).collect(Collectors.toList());
    return retVal;
  }


  /*
      Sends the active documents of the given CWH & journey to POD and
      stores the image ids and submission timestamps it returns.
   */
  @Override
  public List<PODImageUploadDto> submitDocumentsToPodService(Long cwhId, Long journeyId)
      throws PrimeException {

    log.info("submit docs Jid {}, cwhId {}", journeyId, cwhId);

    if (null == cwhId || null == journeyId) {
      throw new PrimeException("CWH and journeyId cannot be null");
    }

    List<PilotCwhDocument> pilotCwhDocuments = this.pilotCwhDocumentRepository
        .findByJourneyIdAndCwhIdAndIsActiveIsTrue(journeyId, cwhId);

    log.info("submit docs pilotCwhDocuments fetched size : {}", pilotCwhDocuments.size());

    if (CollectionUtils.isEmpty(pilotCwhDocuments)) {
      throw new PrimeException("Please upload document before submission");
    }

    // Submission passes a null submitted timestamp, so the timestamp comes from POD's reply.
    List<PODImageUploadDto> podImageUploadDtos = sendDataToPod(cwhId, journeyId, pilotCwhDocuments, null);

    log.info("submit docs podImageUploadDtos : {}", podImageUploadDtos);

    List<PODImageUploadDto> retVal = new ArrayList<>();

    if (!CollectionUtils.isEmpty(podImageUploadDtos)) {

      Map<Long, PODImageUploadDto> idToDtoMap = podImageUploadDtos.stream()
          .collect(Collectors.toMap(x -> x.getId(), x -> x));

      pilotCwhDocuments.forEach(y -> {
        if (idToDtoMap.containsKey(y.getId())) {
          PODImageUploadDto podImageUploadDto = idToDtoMap.get(y.getId());
          y.setImageId(podImageUploadDto.getImageId());
          y.setSubmittedTimestamp(podImageUploadDto.getUploadedTimestamp());

          retVal.add(podImageUploadDto);
        }
      });

      log.info("submit docs save list : {}", pilotCwhDocuments);

      pilotCwhDocumentRepository.saveAll(pilotCwhDocuments);
    } else {
      return null;
    }
    return retVal;
  }

  /**
   * Returns the current rows only; rows turned off by a re-upload are left out.
   */
  @Override
  public List<PilotCwhDocument> getPilotCwhDocumentByCwhIdAndJourneyId(Long cwhId, Long journeyId) {
    return this.pilotCwhDocumentRepository.findByJourneyIdAndCwhIdAndIsActiveIsTrue(journeyId, cwhId);
  }

  /**
   * For a NON_TRIP node at the DESTINATION, status is read for the journey of the previous trip's
   * last node. The reassigned journeyType is only logged. When no previous trip is found,
   * journeyId becomes null and the status lookup returns null.
   */
  @Override
  public PodDocumentInfoDto getUploadedDocumentStatusAux(Long journeyId, Long cwhId,
      JourneyType journeyType, Long vntId, SupportedLanguage language) {
    log.info("uploaded doc status, journey id : {}, type: {}, cwhId : {}, vntId : {}", journeyId, journeyType, cwhId,
        vntId);
    if (JourneyType.NON_TRIP.equals(journeyType)) {
      ClientWarehouseType cwhType = this.pilotAppGeneralService.getClientWarehouseType(vntId);
      log.info("uploaded doc status, cwhType : {}", cwhType);
      if (cwhType.equals(ClientWarehouseType.DESTINATION)) {
        VehicleNodeTrackingDto lastVntOfLastTrip =
            this.vehicleTrackingTriggerService.getLastTripVntForGiventNonTripVnt(vntId);

        log.info("uploaded doc status, lastVntOfLastTrip vnt : {}", lastVntOfLastTrip);
        journeyId = lastVntOfLastTrip == null ? null : lastVntOfLastTrip.getJourneyId();
        journeyType = lastVntOfLastTrip == null ? null : lastVntOfLastTrip.getJourneyType();
        log.info("uploaded doc status, journey id : {}, type: {}, cwhId : {}, vntId : {}", journeyId, journeyType, cwhId,
            vntId);
      }
    }
    return this.getUploadedDocumentStatus(journeyId, cwhId, language);
  }

  /**
   * Requires a tracking record for vntId. On NON_TRIP nodes, ORIGIN and TOUCHING keep the given
   * journeyId, DESTINATION switches to the previous trip's journey, and any other type throws. If
   * no previous trip exists, journeyId is null and uploadCWHDocument rejects the call.
   */
  @Override
  public List<UploadDocumentResponse> uploadCWHDocumentAux(Long vntId, Long cwhId, Long journeyId,
      String detentionType, CWHDocumentUploadDto cwhDocumentUploadDto, DocumentType documentType)
      throws PrimeException {
    ClientWarehouseType cwhType = this.pilotAppGeneralService.getClientWarehouseType(vntId);

    VehicleNodeTrackingDto vntDto =
        this.vehicleTrackingTriggerService.getVehicleTrackingInfoByVntId(vntId);
    log.info("upload aux , cwhType {} , vntDto {}", cwhType, vntDto);

    if (vntDto == null) {
      throw new PrimeException("Vnt Id supplied is null!!");
    }

    if (JourneyType.NON_TRIP.equals(vntDto.getJourneyType())) {
      VehicleNodeTrackingDto lastVntOfLastTrip;
      switch (cwhType) {

        case ORIGIN:
        case TOUCHING:
          break;
        case DESTINATION:
          lastVntOfLastTrip =
              this.vehicleTrackingTriggerService.getLastTripVntForGiventNonTripVnt(vntId);

          log.info("upload aux, lastVntOfLastTrip vnt : {}", lastVntOfLastTrip);
          journeyId = lastVntOfLastTrip == null ? null : lastVntOfLastTrip.getJourneyId();
          JourneyType journeyType = lastVntOfLastTrip == null ? null : lastVntOfLastTrip.getJourneyType();
          log.info("upload aux, journey id : {}, type: {}, cwhId : {}, vntId : {}", journeyId, journeyType, cwhId, vntId);
          break;

        default:
          throw new PrimeException("Unable to find cwhType!!");
      }
    }
    return this.uploadCWHDocument(cwhId, journeyId, cwhDocumentUploadDto, documentType);
  }

  /**
   * The property value must be JSON that maps to PassDto; a missing or unmappable value returns
   * null. The language is the pilot's saved one, or the default when none is set. Header,
   * sub-header and items are all translated through one batch lookup, and strings with no
   * translation are kept as they are.
   */
  @Override
  public PassDto getTranslatedStringFromPrimeProperty(Long pilotId,
      PrimePropertyName primePropertyName) {

    // get the value
    PassDto passDto;
    try {
      passDto = new ObjectMapper().readValue(this.primePropertyService
          .getValueOrDefault(primePropertyName, null, String.class), PassDto.class);
    } catch (Exception exp) {
      // log and return null
      log.info("Object returned from primeproperty doesn't map. Exception {}", exp.getMessage());
      return null;
    }

    SupportedLanguage language = PilotAppConstants.DEFAULT_LANGUAGE;

    PilotAppUserProperty pilotProperty = pilotPropertyService.getUserProperty(pilotId);
    if (null != pilotProperty && pilotProperty.getLanguage() != null) {
      language = pilotProperty.getLanguage();
    }

    List<String> existingStrings = new ArrayList<>();
    existingStrings.add(passDto.getHeader());
    existingStrings.add(passDto.getSubHeader());
    existingStrings.addAll(passDto.getItems());

    // A single call translates every string; its keys are the original strings, which is why
    // getOrDefault below falls back to the untranslated text.
    Map<String, String> translationMap = translationService
        .getTranslationMap(existingStrings, language.getLangCode());

    List<String> responseList = new ArrayList<>();
    passDto.setHeader(translationMap.getOrDefault(passDto.getHeader(),
        passDto.getHeader()));
    passDto.setSubHeader(translationMap.getOrDefault(passDto.getSubHeader(),
        passDto.getSubHeader()));

    for (String item : passDto.getItems()) {
      responseList.add(translationMap.getOrDefault(item, item));
    }

    passDto.setItems(responseList);

    return passDto;
  }

  /**
   * Requires both ids, otherwise it returns null. It enriches POD's doc_info answer with the
   * earliest submitted time of the active rows, formatted display names and translated image
   * comments, and gives a placeholder image to REJECTED documents that have none. It then orders
   * the documents by status. Any exception, for example a null POD payload, logs a warning and
   * returns null.
   */
  private PodDocumentInfoDto getUploadedDocumentStatus(Long journeyId, Long cwhId, SupportedLanguage language) {

    log.info("uploaded doc status, journey id : {}, cwhId : {}", journeyId, cwhId);

    if (journeyId == null || cwhId == null) {
      return null;
    }

    try {
      String url = VEHICLE_BASE_URL + "/pod/pilot/doc_info?journeyId=" + journeyId +
          "&cwhId=" + cwhId;
      ParameterizedTypeReference<Response<PodDocumentInfoDto>> typeReference = new ParameterizedTypeReference<Response<PodDocumentInfoDto>>() {
      };
      PodDocumentInfoDto infoDto = primeRestClient.get(url, null, typeReference,
          false, true).getResponse();
      List<PilotCwhDocument> cwhDocs = this.pilotCwhDocumentRepository
          .findByJourneyIdAndCwhIdAndIsActiveIsTrue(journeyId, cwhId);

      log.info("cwhDocs list fetch from db done {}", cwhDocs);
      // The earliest submitted timestamp among active rows; null when none has been submitted yet.
      infoDto.setFirstUploadedTimestamp(
          cwhDocs.stream()
              .filter(x -> x.getSubmittedTimestamp() != null)
              .min(Comparator.comparing(PilotCwhDocument::getSubmittedTimestamp))
              .map(PilotCwhDocument::getSubmittedTimestamp)
              .orElse(null));
      log.info("firstUploadedTimestamp check done {}", infoDto);

      infoDto.getDocumentInfoDtos().forEach((doc -> {
        doc.setDisplayName(UploadedDocumentInfoDto.getFormattedDisplayName(doc.getName()));
      }));
      log.info("infoDto display name check done {}", infoDto);

      infoDto.getDocumentInfoDtos().forEach(doc -> {
            if (!CollectionUtils.isEmpty(doc.getImageInfoList())) {
              doc.getImageInfoList().forEach(img -> {
                if (img.getComment() != null && !img.getComment().isEmpty()) {
                  // The translation is looked up by the lowercased comment, and the original
                  // comment is kept when nothing is found.
                  Translation translation = translationService.getTranslation(img.getComment().toLowerCase(),
                      language.getLangCode());
                  img.setComment(translation == null ? img.getComment() : translation.getTranslation());
                }
              });
            } else if (ImageInfo.ImageStatus.REJECTED.equals(doc.getDocumentStatus())) {
              List<ImageInfo> infoList = new ArrayList<>();
              String dummyImageInfoComment = "Required document not available";
              Translation translation = translationService.getTranslation(dummyImageInfoComment.toLowerCase(),
                  language.getLangCode());
              ImageInfo imageInfo = new ImageInfo();
              imageInfo.setComment(translation == null ? dummyImageInfoComment : translation.getTranslation());
              infoList.add(imageInfo);
              doc.setImageInfoList(infoList);
            } else {
              log.info("uploaded doc status, image list is empty!!, doc name {}", doc.getName());
            }
          }
      );

      log.info("infoDto after translation check done {}", infoDto);

      // Sorting uses the status enum name as a string in reverse order, not the enum's declared
      // order. Example: "REJECTED" sorts before "PENDING" because R is after P.
      Collections.sort(infoDto.getDocumentInfoDtos(), Collections.reverseOrder(Comparator
          .comparing(doc -> doc.getDocumentStatus().name())));
      log.info("infoDto collection sort done {}", infoDto);

      return infoDto;
    } catch (Exception e) {
      log.warn("error while fetching getUploadedDocumentStatus from POD {}", e.getMessage());
    }
    return null;
  }

  /**
   * Builds one POD entry per row with the row id, a null image id, the side, name, URL, current
   * user and given timestamp, then POSTs the list. Row ids are null for unsaved re-upload rows,
   * which is why that caller matches by URL. Only a SUCCESS status returns the payload, which may
   * itself be null; anything else throws.
   */
  public List<PODImageUploadDto> sendDataToPod(Long cwhId, Long journeyId,
      List<PilotCwhDocument> pilotCwhDocuments, DateTime submittedTimeStamp) throws PrimeException {
    List<PODImageUploadDto> data = new ArrayList<>();
    ParameterizedTypeReference<Response<List<PODImageUploadDto>>> typeReference = new ParameterizedTypeReference<Response<List<PODImageUploadDto>>>() {
    };
    pilotCwhDocuments.forEach(x -> data.add(new PODImageUploadDto(x.getId(), null,
        x.getDocumentSide(), x.getDocumentName(), x.getImageUrl(), UserContext.current().getUserId(), submittedTimeStamp)));

    String url = VEHICLE_BASE_URL + "/pod/image/pilot/upload?journeyId=" + journeyId +
        "&cwhId=" + cwhId;
    log.info("submit docs sendDataToPod url : {}", url);
    log.info("submit docs sendDataToPod pilotCwhDocuments : {}", data);
    Response<List<PODImageUploadDto>> response = primeRestClient.post(url, null, data,
        typeReference, false, true);

    if (response != null && response.getStatus().equals(Response.RequestStatus.SUCCESS)) {
      return response.getResponse();
    }

    log.warn("submit docs Unable to send data to POD {}", response);
    throw new PrimeException("Unable to send data to POD!!");
  }

  /**
   * Each file is uploaded to S3 along with a compressed thumbnail in the folder "journeyId-cwhId".
   * All rows take the same name and side from the DTO. A failure on the main image throws and
   * stops the loop, and files already uploaded stay in S3. Only an empty file list leads to the
   * null return.
   */
  private List<PilotCwhDocument> upload(Long cwhId, Long journeyId, CWHDocumentUploadDto documentUploadDto)
    throws PrimeException {
    List<PilotCwhDocument> pilotCwhDocuments = new ArrayList<>();
    for (MultipartFile multipartFile : documentUploadDto.getDocumentMultipartList()) {
      log.info("Pilot Pod's Document upload {} {} {}", journeyId, cwhId, documentUploadDto);
      String url = this.uploadImageToS3(this.getFolderName(journeyId, cwhId), multipartFile);
      log.info("Pilot Pod's Document upload {} {}, url : {} ", journeyId, cwhId, url);
      String thumbnailUrl = this.getThumbnailUrl(this.getFolderName(journeyId, cwhId), multipartFile);
      log.info("Pilot Pod's Document upload {} {}, thumbnailUrl : {} ", journeyId, cwhId, thumbnailUrl);
      pilotCwhDocuments.add(PilotCwhDocument.builder().cwhId(cwhId)
          .imageUrl(url)
          .journeyId(journeyId)
          .documentSide(documentUploadDto.getDocumentSide())
          .documentName(documentUploadDto.getName())
          .thumbnailUrl(thumbnailUrl)
          .build());
    }
    if (!CollectionUtils.isEmpty(pilotCwhDocuments)) {
      return pilotCwhDocuments;
    } else {
      return null;
    }
  }

  /**
   * Example: journey 42 and CWH 7 give "42-7"; a null id would throw a NullPointerException.
   */
  private String getFolderName(Long journeyId, Long cwhId) {
    String folderName = journeyId.toString().concat("-").concat(cwhId.toString());
    return folderName;
  }

  private String uploadImageToS3(String folderName, MultipartFile multipartFile)
    throws PrimeException {
    return this.pilotAppGeneralService.uploadImageToS3(folderName, multipartFile, this.bucketName);
  }

  /**
   * Thumbnail failures are not fatal: a PrimeException from compressing or uploading is logged and
   * the row is saved with a null thumbnail URL.
   */
  private String getThumbnailUrl(String folderName, MultipartFile multipartFile) {
    try {
      MultipartFile compressedFile = ImageUtils
          .compressImage(multipartFile);
      log.info("Pilot Pod's Document upload, folder - {} uploading  thumbnail filename : {} ",
          folderName, compressedFile.getOriginalFilename());
      return this.uploadImageToS3(folderName, compressedFile);
    } catch (PrimeException e) {
      log.error("Pilot Pod's Document upload, folder - {} error while creating thumbnail : {} ",
          folderName, e.getMessage());
      return null;
    }
  }

  /**
   * Rejects events that lack a journey or CWH id. It finds the active rows for them and sends a
   * hidden notification to the first row creator that is not null. With no rows, or no creator on
   * any row, it only logs and returns.
   */
  @Override
  public void processEvent(PilotCWHDocumentEvent pilotCWHDocumentEvent) throws PrimeException {

    if ((null == pilotCWHDocumentEvent) || (null == pilotCWHDocumentEvent.getJourneyId())
        || (null == pilotCWHDocumentEvent.getCwhId())) {
      log.info("Events message getting null from pod service {}", pilotCWHDocumentEvent);
      throw new PrimeException("Events message getting null from pod service");
    }
    List<PilotCwhDocument> pilotCwhDocuments = this.pilotCwhDocumentRepository
        .findByJourneyIdAndCwhIdAndIsActiveIsTrue(
            pilotCWHDocumentEvent.getJourneyId(), pilotCWHDocumentEvent.getCwhId());

    log.info("check pilot document information {}", pilotCwhDocuments);
    if (CollectionUtils.isEmpty(pilotCwhDocuments)) {
      log.info("No information present on journeyId {}, cwhId {}",
          pilotCWHDocumentEvent.getJourneyId(), pilotCWHDocumentEvent.getCwhId());
      return;
    }

    Optional<Long> pilotId = pilotCwhDocuments.stream()
        .filter(x -> x.getCreatedBy() != null)
        .map(x -> x.getCreatedBy()).findFirst();

    if (pilotId.isPresent()) {
      log.info("Notification send to the pilot {}", pilotId.get());
      asyncLazyService.sendEmptyHiddenNotifications(pilotId.get(),
          PilotAppNotificationType.PILOT_APP_CWH_DOCUMENT_NOTIFICATION);
      return;
    }

    log.info("No receiver found for pilot app document event");
    return;
  }

  /**
   * Passes the query straight to the repository; only active rows with one of the given names come
   * back.
   */
  @Override
  public List<PilotCwhDocument> getDocumentsByJourneyIdAndCwhIdAndDocumentNameInAndIsActiveIsTrue(
      Long journeyId,
      Long cwhId, List<String> docNames) {
    return this.pilotCwhDocumentRepository
        .findByJourneyIdAndCwhIdAndDocumentNameInAndIsActiveIsTrue(journeyId, cwhId, docNames);
  }
}
