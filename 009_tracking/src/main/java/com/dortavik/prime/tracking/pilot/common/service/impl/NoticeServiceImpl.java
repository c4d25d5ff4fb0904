/*
 * Serves notices: it reads active notices, translates them in place, fills `${key}` placeholders
 * with pilot details, and handles create, update and soft delete. Accepting a notice builds a
 * parameter map from the user, the ERP profile, the hub and a map lookup. It renders the content,
 * writes it as HTML to a temp file, converts that to a PDF, uploads the PDF to S3 and records the
 * acceptance with the returned link. The regeneration methods rerun the same pipeline for existing
 * acceptances. They use getNoticeCopy so the translated notice entity can be put back to its
 * stored text before it is saved.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.aws.commons.exception.S3Error;
import com.dortavik.aws.commons.exception.S3UploadException;
import com.dortavik.aws.commons.service.S3Service;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.NoticeConverter;
import com.dortavik.prime.tracking.pilot.common.dto.DriverAddressDto;
import com.dortavik.prime.tracking.pilot.common.dto.NoticeDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotProfileDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.enums.NoticeType;
import com.dortavik.prime.tracking.pilot.common.Source;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NoticeAcceptance;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NoticeRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.GoogleMapUtils;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.NoticeAcceptanceService;
import com.dortavik.prime.tracking.pilot.common.service.NoticeService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.util.FileUtils;
import com.dortavik.prime.tracking.pilot.common.util.ObjectUtils;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.DortavikDateUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

@Service
public class NoticeServiceImpl implements NoticeService {

  private static final Logger log= LoggerFactory.getLogger(NoticeServiceImpl.class);


  @Autowired
  NoticeRepository noticeRepository;

  @Autowired
  NoticeAcceptanceService noticeAcceptanceService;

  @Autowired
  TranslationService translationService;

  @Autowired
  NoticeConverter noticeConverter;

  @Autowired
  S3Service s3Service;

  @Autowired
  DriverErpService driverErpService;

  @Autowired
  GoogleMapUtils googleMapUtils;

  @Autowired
  HubService hubService;

  @Autowired
  private PilotAppUserPropertyService pilotAppUserPropertyService;

  @Autowired
  private UserService userService;

  @Value("${aws.s3.dortavik.baseURL}")
  private String baseUrl;

  @Value("${aws.s3.dortavik.pdpContract.bucketName}")
  private String pdpContractS3ServiceBucketName;

  @Override
  public List<Notice> getNoticesWithoutContent(Source source, NoticeType noticeType, String language) {
    // Only active notices for the source and type are read; when a language is given, translate
    // overwrites the titles and content on these same entities.
    List<Notice> noticeList = noticeRepository.findBySourceAndNoticeTypeAndIsActiveTrue(source, noticeType);
    return translate(noticeList, language);
  }

  @Override
  public List<NoticeDto> getNotices(Source source, NoticeType noticeType, String language) {
    List<Notice> noticeList = getNoticesWithoutContent(source, noticeType, language);
    if (ObjectUtils.isNotEmpty(noticeList)) {
      return noticeConverter.convert(noticeList);
    }
    // No matching active notice gives null rather than an empty list, so callers must check for
    // null.
    return null;
  }

  @Override
  public Notice getNotice(Long noticeId, String language) {

    // An inactive or unknown id yields null; translation runs only when both the notice and a
    // language are present, so a null language returns the stored text.
    Notice notice = findByNoticeId(noticeId);

    if (null != notice && language!=null) {
      notice = translate(Arrays.asList(notice), language).get(0);
    }

    return notice;
  }

  @Override
  public Notice[] getNoticeCopy(Long noticeId, String language) {

    Notice notice = findByNoticeId(noticeId);
    // The copy is taken before translate runs, so it keeps the stored title and content while the
    // first element becomes translated. Index 0 is the entity and index 1 the copy; both are null
    // when the id is not an active notice.
    Notice noticeCopy = null != notice
      ? new Notice(noticeId, notice.getNoticeType(), notice.getTitle(), notice.getContent(), notice.getSource())
      : null;

    if (null != notice && language!=null) {
      notice = translate(Arrays.asList(notice), language).get(0);
    }

    Notice[] notices = {notice, noticeCopy};

    return notices;
  }

  @Override
  public Notice findByNoticeId(Long noticeId) {
    return noticeRepository.findByIdAndIsActiveTrue(noticeId);
  }

  @Override
  public NoticeDto getNoticeDto(Long noticeId, String language, User user, Double latitude, Double longitude) {

    // Parameters are built before the notice is looked up, so the map, ERP and hub calls happen
    // even when the id matches no notice.
    HashMap<String, String> customParams = getPolicyCustomParams(user, latitude, longitude, null);

    Notice notice = getNotice(noticeId, language);

    NoticeDto noticeDto = null;

    if(null != notice) {
      noticeDto = noticeConverter.convert(notice);
      // Substitution runs only when the content contains "${"; otherwise the converted content is
      // returned as stored, translated or not.
      if (isParameterized(notice.getContent())) {
        noticeDto.setContent(getFormattedNoticeContent(notice.getContent(), customParams));
      }
    }

    return noticeDto;
  }

  @Override
  public NoticeDto createNotice(NoticeDto noticeDto, Long actionUserId) {

    // The entity returned by save is converted back, so the DTO reflects what was stored rather
    // than the request.
    Notice notice = noticeConverter.convertToNotice(noticeDto, actionUserId);

    notice = noticeRepository.save(notice);

    return noticeConverter.convert(notice);
  }

  @Override
  public NoticeDto updateNotice(Long noticeId, NoticeDto noticeDto, Long actionUserId) {
    // Only active notices can be updated; a missing or deactivated id returns null and nothing is
    // saved.
    Notice notice = findByNoticeId(noticeId);
    if (null != notice) {
      notice = noticeConverter.updateNotice(notice, noticeDto, actionUserId);
      notice = noticeRepository.save(notice);
      return noticeConverter.convert(notice);
    }
    return null;
  }

  @Override
  public Boolean deleteNotice(Long noticeId) {
    Notice notice = findByNoticeId(noticeId);
    if (null != notice) {
      // Soft delete: the row stays and only its active flag is cleared, which hides it from the
      // notice finders here because each of them filters on isActive.
      notice.setIsActive(false);
      noticeRepository.save(notice);
      return true;
    }
    return false;
  }

  /**
   * Builds the values for `${key}` placeholders. With no acceptance reference, the agreement date
   * is now and the reference number is "0"; with one, they come from its created timestamp and id.
   * Location prefers the nearest place name for the coordinates and falls back to the user's
   * current location when either coordinate is null or the lookup returns null. driverAddress uses
   * only the first address and is absent for an empty list; driverHub is added only when the
   * current location matches a hub code.
   */
  @SuppressWarnings("WeakerAccess")
  private HashMap<String, String> getPolicyCustomParams(User user, Double latitude, Double longitude,
    NoticeAcceptance ref) {
    HashMap<String, String> customParams = new HashMap<>();
    customParams.put("name", user.getNameDetailsFromUser());
    customParams.put("empCode", user.getEmpCode());
    customParams.put("dateOfAgreement", DortavikDateUtil.getFormattedDateTime(null!=ref?ref.getCreatedTimestamp():DateTime.now()));
    customParams.put("referenceNumber", null!=ref?ref.getId().toString():"0");
    String closestLocationName = (null != latitude && null != longitude)
      ? googleMapUtils.getClosestLocationName(latitude, longitude, "VT_NOTICE_SERVICE") : null;
    customParams.put("location", (null != closestLocationName) ? closestLocationName : user.getCurrentLocation());
    customParams.put("dortavikAddress", "Plot 1, Sector-1, Example City 000000");
    PilotProfileDetailsDTO pilotProfileDetailsDTO = driverErpService.getPilotProfileEntityById(user.getId());
    customParams.put("drivingLicence", pilotProfileDetailsDTO.getLicenceNumber());
    if(!CollectionUtils.isEmpty(pilotProfileDetailsDTO.getDriverAddressList()))
      customParams.put("driverAddress", pilotProfileDetailsDTO.getDriverAddressList().get(0).getAddress());
    Hub hub = hubService.findByHubCode(user.getCurrentLocation());
    if(hub!=null)
      customParams.put("driverHub", hub.getCity());
    return customParams;
  }

  /**
   * Returns null when the notice is not active, false when the user has already accepted it or
   * generation fails, and true once the document is uploaded and the acceptance recorded.
   */
  @Override
  public Boolean acceptNotice(Long noticeId, User user, String language, Double latitude, Double longitude) {

    Notice notice = getNotice(noticeId, language);

    if (null != notice) {

      if (noticeAcceptanceService.hasUserAcceptedNotice(noticeId, user.getId()))
        return false;

      // This acceptance record is what getPolicyCustomParams reads for the reference number and
      // agreement date; if any generation step throws, it is handed to deleteNotice and the
      // failure is logged with its stack trace.
      NoticeAcceptance acceptedNotice = noticeAcceptanceService.getEmptyNotice(noticeId, user.getId());
      try {
        acceptNotice(user, latitude, longitude, notice, acceptedNotice);
      } catch (Exception e) {
        noticeAcceptanceService.deleteNotice(acceptedNotice);
        log.error("Exception occurred during accepting notice {} user {} lan {} lat {} lon {}",
          noticeId, user, language, latitude, longitude, e);
        return false;
      }
      return true;
    }

    return null;
  }

  /**
   * Order matters: parameters, then rendered content, the HTML temp file, the PDF, the multipart
   * wrapper and the S3 upload; last, the acceptance is recorded with the link and the resolved
   * location name. If the content has no placeholders, whatever noticeContent the acceptance
   * already holds is what gets written.
   */
  private void acceptNotice(User user, Double latitude, Double longitude, Notice notice, NoticeAcceptance acceptedNotice) throws IOException, S3UploadException, S3Error {
    HashMap<String, String> params = getPolicyCustomParams(user, latitude, longitude, acceptedNotice);

    if (isParameterized(notice.getContent())) {
      acceptedNotice.setNoticeContent(getFormattedNoticeContent(notice.getContent(), params));
    }

    String noticeContent = acceptedNotice.getNoticeContent();

    // The PDF path comes from empCode and name with '/' and ' ' replaced; for example, empCode
    // "X/1" and name "A B" give "/tmp/X_1_A_B". Replacing '/' keeps empCode from adding a
    // directory level, and a null empCode or name throws here and fails the acceptance.
    String fileName = "/tmp/" + params.get("empCode").replace('/', '_') + "_" + params.get("name").replace(' ', '_');

    File file = new File(fileName); // initialize File object and passing path as argument

    // Every call writes to its own temporary path, so concurrent calls do not share content.
    Path htmlPath = Files.createTempFile("pdp_contract", ".html");
    String tmpHtmlFileName = htmlPath.toString();

    DiskFileItem fileItem = null;
    try {
      // A write failure is logged and ends document generation.
      try (BufferedWriter writer = Files.newBufferedWriter(htmlPath)) {
        //actual write
        writer.write(noticeContent);
        writer.close();
      } catch (Exception ex) {
        log.error("error in opening file for write");
        throw new IOException("error in opening file for write", ex);
      }

      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      // Converts the HTML file into the PDF at fileName, passing the thread's context class loader
      // through to the conversion.
      FileUtils.createPdfWithDefaultFonts(tmpHtmlFileName, fileName, classLoader);

      // file.length() is read after the PDF exists, so the item's size threshold equals the PDF
      // size, and the item keeps its data in the PDF's parent directory.
      fileItem = new DiskFileItem("file", "application/pdf", false, file.getName(),
        (int) file.length(), file.getParentFile());

      // Copies the PDF bytes into the item so CommonsMultipartFile can present them to the S3
      // upload as a multipart file.
      try(OutputStream out = fileItem.getOutputStream(); InputStream in=Files.newInputStream(file.toPath())) {
        IOUtils.copy(in, out);
      }
      MultipartFile multipartFile = new CommonsMultipartFile(fileItem);

      String documentLink = s3Service.uploadFile(baseUrl, pdpContractS3ServiceBucketName, multipartFile);
      log.info("Notice acceptance document generated for notice id : {} and stored at {}", notice.getId(), documentLink);
      String location = params.get("location");
      noticeAcceptanceService.acceptNotice(acceptedNotice, notice, user.getId(), latitude, longitude, documentLink,
        location);
    } finally {
      // Cleanup runs on success and failure alike: the HTML and PDF files are deleted, and
      // fileItem.delete() removes the item's storage, but only if the item was constructed.
      Files.deleteIfExists(htmlPath);
      Files.deleteIfExists(file.toPath());
      if (null != fileItem) {
        fileItem.delete();
      }
    }

  }

  @Override
  public void updateNoticeAcceptance(Long userId, Long noticeId) {

    User user = userService.findById(userId);
    NoticeAcceptance acceptance = noticeAcceptanceService.getNotice(noticeId, userId);

    if (null != acceptance) {
      SupportedLanguage language = pilotAppUserPropertyService.getLanguageByPilotId(userId);

      try {
        // Notice id 1 must exist and is restored and saved afterwards, while the document itself
        // is rendered from noticeId.
        Notice[] notices = getNoticeCopy(1l, language.getLangCode());
        if (null != notices[0]) {
          Notice notice = getNotice(noticeId, language.getLangCode());
          log.info("notice {}",notice);
          acceptNotice(user, acceptance.getLatitude(), acceptance.getLongitude(), notice, acceptance);
          // Translation changed the entity's title and content in place. Restoring the copy's
          // original title and content before saving keeps the stored text untranslated.
          notices[0].setContent(notices[1].getContent());
          notices[0].setTitle(notices[1].getTitle());
          noticeRepository.save(notices[0]);
        }
      } catch (Exception ex) {
        log.error("Failed to updated notice for userId {} noticeId {}", userId, noticeId);
      }
    }
  }

  @Override
  public List<NoticeAcceptance> getNoticeAcceptanceAcceptedAfter(DateTime acceptedTimeAfter) {
    // A null time returns an empty list without querying.
    if (null == acceptedTimeAfter) {
      log.info("acceptedTimeAfter is null");
      return Collections.emptyList();
    }
    // Queries acceptances of notice id 1; a null or empty result is turned into an immutable empty
    // list, so callers never receive null.
    List<NoticeAcceptance> noticeAcceptances =   noticeAcceptanceService.getNoticesAcceptedAfterTime(1L, acceptedTimeAfter);
    if (CollectionUtils.isEmpty(noticeAcceptances)) {
      log.info("no notice is accepted after give time : {}",acceptedTimeAfter);
      return Collections.emptyList();
    }
    return noticeAcceptances;
  }


  /**
   * Translates all titles and non-null contents in one batch: they go together to
   * getTranslationMap, then each is replaced by its lookup in the returned map. The entities are
   * changed in place and the same list is returned; an empty list or a null language leaves
   * everything untouched.
   */
  private List<Notice> translate(List<Notice> noticeList, String language) {

    if(ObjectUtils.isNotEmpty(noticeList) && ObjectUtils.isNotNull(language)) {

      List<String> translationRequiredStrings = noticeList.stream().map(x -> x.getTitle()).collect(Collectors.toList());

      List<String> contentList = noticeList.stream().filter(x -> null != x.getContent()).map(x -> x.getContent()).collect(Collectors.toList());

      translationRequiredStrings.addAll(contentList);

      Map<String, String> translatedTextMap = translationService.getTranslationMap(translationRequiredStrings, language);

      for (Notice notice : noticeList) {
        notice.setTitle(translationService.getTranslatedString(notice.getTitle(), translatedTextMap));
        if(null != notice.getContent())
          notice.setContent(translationService.getTranslatedString(notice.getContent(), translatedTextMap));
      }
    }

    return noticeList;
  }

  private boolean isParameterized(String content) {
    if(null != content) {
      // Any "${" counts, even without a closing brace or a known key.
      return content.contains("${");
    }
    return false;
  }

  /**
   * StrSubstitutor replaces each `${key}` found in the map and leaves unknown keys in place. For
   * example, "Hi ${name}, ref ${referenceNumber}" with name "A B" and no reference gives "Hi A B,
   * ref 0". Null content or an empty map returns the input unchanged.
   */
  private String getFormattedNoticeContent(String content, HashMap<String, String> params) {
    if(null != content && !CollectionUtils.isEmpty(params)) {
      StrSubstitutor sub = new StrSubstitutor(params);
      return sub.replace(content);
    }
    return content;
  }

  @Override
  public List<Long> updateWrongPDPDocs(List<Long> userIds, List<NoticeAcceptance> noticeAcceptances) {
    // Users and languages are loaded once for the whole batch; only active users are matched, so
    // acceptances by inactive users are reported as not updated.
    List<User> users = userService.findByIdInAndIsActive(userIds,true);
    Map<Long, SupportedLanguage> userLanguageMap = pilotAppUserPropertyService.getUserLangMap(userIds);
    List<Long> noticeNotUpdatedUserIds = new ArrayList<>();
    for (NoticeAcceptance noticeAcceptance : noticeAcceptances) {
      Boolean update = noticeAcceptanceContentupdate(noticeAcceptance, users , userLanguageMap);
      // Null means skipped or failed; a user with several failing acceptances appears once per
      // acceptance.
      if (null == update) {
        noticeNotUpdatedUserIds.add(noticeAcceptance.getAcceptedBy());
      }
    }
    return noticeNotUpdatedUserIds;
  }

  @Override
  public Boolean noticeAcceptanceContentupdate(NoticeAcceptance noticeAcceptance, List<User> users, Map<Long, SupportedLanguage> userLanguageMap) {
    SupportedLanguage supportedLanguage = userLanguageMap.get(noticeAcceptance.getAcceptedBy());
    if (null == supportedLanguage) {
      log.info("language not found");
      supportedLanguage = SupportedLanguage.ENGLISH;
    }
    String language = supportedLanguage.getLangCode();
    List<User> userTemp =  users.stream().filter( user1 -> user1.getId().equals(noticeAcceptance.getAcceptedBy())).collect(Collectors.toList());
    if(CollectionUtils.isEmpty(userTemp)) {
      log.info("no user found by userId:{}", noticeAcceptance.getAcceptedBy());
      return null;
    }
    User user = userTemp.get(0);
    try {
      // Works on notice id 1 whatever the acceptance's own notice is. As in
      // updateNoticeAcceptance, the original title and content are restored before saving.
      Notice[] notices = getNoticeCopy(1l, language);
      if (null == notices[0]) {
        return null;
      }
        // Renders from the translated notice-1 entity with the acceptance's stored coordinates.
        acceptNotice(user, noticeAcceptance.getLatitude(), noticeAcceptance.getLongitude(), notices[0], noticeAcceptance);
      notices[0].setContent(notices[1].getContent());
      notices[0].setTitle(notices[1].getTitle());
      noticeRepository.save(notices[0]);
      return true;
    } catch (Exception e) {
      log.error("Exception occurred during  notice update for  user {} lan {} error:{}", user,
              language, e);
      return null;
    }
  }

}
