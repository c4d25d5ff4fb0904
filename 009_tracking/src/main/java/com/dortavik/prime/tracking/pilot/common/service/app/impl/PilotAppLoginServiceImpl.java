/*
 * Handles OTP login for pilot app users. It issues, resends and checks one-time passwords, turns a
 * verified code into an access token and a user profile, and ends sessions on logout. generateOTP
 * and generateOTPTest find the user by mobile number, delete that employee's earlier OTPs, store a
 * new OTP of size 4 that expires in 60 minutes, and can send it by SMS. The returned otpKey is
 * what a client later passes to resendOTP and validateUserOTP. Validation counts wrong attempts,
 * marks the OTP verified and issues a 30-day token. For non-mock logins it first invalidates the
 * user's existing tokens.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.converter.app.NodeConverter;
import com.dortavik.prime.tracking.pilot.common.converter.app.UserConverter;
import com.dortavik.prime.tracking.pilot.common.dto.PilotProfileDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.OneTimePasswordDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.UserDTO;
import com.dortavik.prime.tracking.pilot.common.enums.GpsProtocol;
import com.dortavik.prime.tracking.pilot.common.enums.app.ApiVersion;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.app.LoginException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.OneTimePassword;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.SmsTemplate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.SmsTemplateRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.UserAuthenticationRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.SmsService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.AuthenticationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLoginService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDeviceService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.HashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAppLoginServiceImpl implements PilotAppLoginService {

  private static final Logger log = LoggerFactory
      .getLogger(PilotAppLoginServiceImpl.class);

  /**
   * OTP lifetime in minutes, added to the current time whenever this class creates an OTP.
   * TIME_UNIT holds the same period as separate text, so changing one without the other makes the
   * SMS state a validity that differs from the stored expiry.
   */
  private static final int OTP_EXIPIRY_IN_MINS = 60;
  private static final int OTP_SIZE = 4;
  /**
   * Default English message with two placeholders. generateOTP and resendOTP return this raw text
   * as otpTemplate, placeholders unfilled; sendOtpSms fills both before sending.
   */
  private static final String OTP_MESSAGE = "OTP to login to your account for Fleetmark is ${OTP_VALUE}. It will be valid for ${TIME}";
  private static final String TIME_UNIT = "60 minutes.";
  /**
   * The placeholder tokens are matched by String.replace, which is literal and not a regex. They
   * must equal the template text exactly, including the dollar sign and braces.
   */
  private static final String TIME = "${TIME}";
  private static final String OTP_VALUE = "${OTP_VALUE}";

  @Autowired
  AuthenticationService authenticationService;
  @Autowired
  SmsService smsService;
  @Autowired
  UserAuthenticationRepository userAuthenticationRepository;
  @Autowired
  private SmsTemplateRepository smsTemplateRepository;
  @Autowired
  HubService hubService;
  @Autowired
  NodeConverter nodeConverter;
  @Autowired
  PilotAppUserPropertyService pilotAppUserPropertyService;
  @Autowired
  PilotAppPropertyService pilotAppPropertyService;
  @Autowired
  UserService userService;
  @Autowired
  PilotDeviceService pilotDeviceService;

  @Autowired
  DriverErpService driverErpService;

  @Autowired
  PrimePropertyService primePropertyService;

  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  /**
   * Public, static and mutable, so one map is shared by every instance and any class can change
   * it; in this class only initializeMap writes to it.
   */
  public static HashMap<SupportedLanguage, String> otpMap = new HashMap<>();

  /**
   * Runs once after dependency injection. Because the map is static, a second bean instance would
   * put the same keys again, overwriting the entries rather than adding duplicates.
   */
  @PostConstruct
  void initializeMap() {
    // Every entry carries ${OTP_VALUE}, but only this English one also carries ${TIME}.
    otpMap.put(SupportedLanguage.ENGLISH,
        "OTP to login to your account for Fleetmark is ${OTP_VALUE}. It will be valid for ${TIME}");
    otpMap.put(SupportedLanguage.HINDI,
        "${OTP_VALUE} \u0906\u092a\u0915\u093e \u092a\u093e\u0907\u0932\u091f \u0910\u092a OTP \u0932\u0949\u0917\u093f\u0928 \u0939\u0948| \u0915\u0943\u092a\u092f\u093e \u090f\u0938\u0947 \u0928\u093e \u0936\u0947\u092f\u0930 \u0915\u0930\u0947\u0902 |\n"
        + "Team Fleetmark.");
    otpMap.put(
        SupportedLanguage.KANNAD,
        "\u0caa\u0cc8\u0cb2\u0c9f\u0ccd \u0c86\u0caa\u0ccd\u200c\u0c97\u0cc6 \u0ca8\u0cbf\u0cae\u0ccd\u0cae \u0cb2\u0cbe\u0c97\u0cbf\u0ca8\u0ccd OTP ${OTP_VALUE} \u0c86\u0c97\u0cbf\u0ca6\u0cc6. \u0c87\u0ca6\u0ca8\u0ccd\u0ca8\u0cc1 \u0cb9\u0c82\u0c9a\u0cbf\u0c95\u0cca\u0cb3\u0ccd\u0cb3\u0cac\u0cc7\u0ca1\u0cbf. Team FLEETMARK");
    otpMap.put(SupportedLanguage.TAMIL,
        "${OTP_VALUE} \u0b8e\u0ba9\u0bcd\u0baa\u0ba4\u0bc1 \u0baa\u0bc8\u0bb2\u0b9f\u0bcd \u0b86\u0baa\u0bcd\u0baa\u0bbf\u0bb1\u0bcd\u0b95\u0bbe\u0ba9 \u0b89\u0b99\u0bcd\u0b95\u0bb3\u0bbf\u0ba9\u0bcd \u0bb2\u0bbe\u0b95\u0bbf\u0ba9\u0bcd OTP. \u0b87\u0ba4\u0bc8 \u0baa\u0b95\u0bbf\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc1 \u0b95\u0bca\u0bb3\u0bcd\u0bb3 \u0bb5\u0bc7\u0ba3\u0bcd\u0b9f\u0bbe\u0bae\u0bcd. Team FLEETMARK");
    otpMap.put(
        SupportedLanguage.TELUGU,
        "\u0c2e\u0c40\u0c30\u0c41 \u0c2a\u0c48\u0c32\u0c1f\u0c4d \u0c2f\u0c3e\u0c2a\u0c4d\u200d\u0c15\u0c41 \u0c32\u0c3e\u0c17\u0c3f\u0c28\u0c4d \u0c05\u0c35\u0c4d\u0c35\u0c1f\u0c3e\u0c28\u0c3f\u0c15\u0c3f ${OTP_VALUE} \u0c2e\u0c40 OTP \u0c26\u0c40\u0c28\u0c3f\u0c28\u0c3f \u0c0e\u0c35\u0c30\u0c3f\u0c24\u0c4b\u0c28\u0c42  \u0c2a\u0c02\u0c1a\u0c41\u0c15\u0c4b\u0c35\u0c26\u0c41. Team FLEETMARK");
    otpMap.put(SupportedLanguage.MARATHI,
        "\u092a\u093e\u092f\u0932\u091f \u0905\u0945\u092a \u0932\u093e \u0906\u092a\u0932\u0947 \u0932\u0949\u0917\u093f\u0928 OTP ${OTP_VALUE} \u0906\u0939\u0947. \u0936\u0947\u0905\u0930 \u0915\u0930\u0941 \u0928\u0915\u093e. Team FLEETMARK");
    otpMap.put(SupportedLanguage.BENGALI,
        "\u09aa\u09be\u0987\u09b2\u099f \u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u099c\u09a8\u09cd\u09af ${OTP_VALUE} \u09b9\u09b2 \u0986\u09aa\u09a8\u09be\u09b0 \u09b2\u0997\u0987\u09a8 OTP | \u098f\u099f\u09bf \u09b6\u09c7\u09af\u09bc\u09be\u09b0 \u0995\u09b0\u09ac\u09c7\u09a8 \u09a8\u09be | Team FLEETMARK");
    otpMap.put(SupportedLanguage.GUJRATI,
        "${OTP_VALUE} \u0aaa\u0abe\u0aaf\u0ab2\u0a9f \u0a8f\u0aaa \u0aae\u0abe\u0a9f\u0ac7 \u0aa4\u0aae\u0abe\u0ab0\u0acb \u0ab2\u0ac9\u0a97\u0abf\u0aa8 OTP \u0a9b\u0ac7. \u0aa4\u0ac7\u0aa8\u0ac7  \u0ab6\u0ac7\u0a85\u0ab0 \u0aa8 \u0a95\u0ab0\u0ab6\u0acb. Team FLEETMARK");
    otpMap.put(SupportedLanguage.ORIYA,
        "\u0b2a\u0b3e\u0b07\u0b32\u0b1f\u0b4d \u0b06\u0b2a\u0b4d \u0b2a\u0b3e\u0b07\u0b01 \u0b06\u0b2a\u0b23\u0b19\u0b4d\u0b15 \u0b32\u0b17\u0b4d\u0b07\u0b28\u0b4d OTP \u0b39\u0b47\u0b09\u0b1b\u0b3f ${OTP_VALUE},\u0b36\u0b47\u0b5f\u0b3e\u0b30\u0b4d \u0b15\u0b30\u0b28\u0b4d\u0b24\u0b41 \u0b28\u0b3e\u0b39\u0b3f\u0b01  | Team FLEETMARK");
    otpMap.put(SupportedLanguage.ASSAMESE,
        "\u09aa\u09be\u0987\u09b2\u099f \u098f\u09aa\u09cd\u09aa\u09f0 \u09ac\u09be\u09ac\u09c7 \u0986\u09aa\u09cb\u09a8\u09be\u09f0 \u09b2\u0997\u0987\u09a8 OTP \u09b9'\u09b2  ${OTP_VALUE} | \u098f\u0987\u099f\u09cb \u099b\u09c7\u09af\u09bc\u09be\u09f0 \u09a8\u0995\u09f0\u09bf\u09ac  | Team FLEETMARK");
  }

  /**
   * Generate new OTP and save it to DB, if user present in DB And Send SMS if sendSms condition
   * true
   */

  @Override
  @Transactional(rollbackFor = {Exception.class})
  public OneTimePasswordDTO generateOTPTest(String mobileNo, boolean sendSms, String langCode,
      ApiVersion apiVersion) throws LoginException {
    // Unlike generateOTP, this path makes no null check on mobileNo and no app-enabled or
    // API-version checks before issuing an OTP.
    OneTimePasswordDTO response = new OneTimePasswordDTO();
    User user = userService.getUserByContactNumber(mobileNo);
    if (null == user) {
      throw new LoginException(ErrorCode.INVALID_MOBILE_NUMBER);
    }
    authenticationService.deleteOldOtp(user.getEmpCode());
    // Expiry is the current time plus 60 minutes in the default zone of Joda DateTime; a request
    // at 10:15 gives an expiry of 11:15.
    DateTime expiryTime = new DateTime().withFieldAdded(DurationFieldType.minutes(),
        OTP_EXIPIRY_IN_MINS);
    // When no SMS is sent, the OTP is stored as a mock login. validateUserOTP later reads that
    // flag to skip invalidating existing tokens and to create the access token marked as mock.
    boolean isMockLogin = !sendSms;
    OneTimePassword otp = authenticationService.createNewOtp(user.getEmpCode(), isMockLogin,
        OTP_SIZE, expiryTime);
    // The template comes from the database by langCode, and only the first row is used. If no row
    // exists, otpTemplate stays null and no SMS goes out, even when sendSms is true.
    List<SmsTemplate> smsTemplateList = smsTemplateRepository.findByLanguage(langCode);
    String otpTemplate = null;
    if (!CollectionUtils.isEmpty(smsTemplateList)) {
      otpTemplate = smsTemplateList.get(0).getTemplate();
      if (sendSms) {
        // sendOtpSmsTest hands back the template unchanged, so the response carries placeholder
        // text, never the OTP value.
        otpTemplate = sendOtpSmsTest(mobileNo, otp, otpTemplate);
      }
    }
    response.setOtpKey(otp.getOtpKey().toString());
    // Answers with the stored contact number rather than the input, unlike generateOTP, which
    // echoes the request's mobileNo.
    response.setMobileNo(user.getContactNo());
    response.setOtpTemplate(otpTemplate);
    return response;
  }

  @Override
  @Transactional(rollbackFor = {Exception.class})
  public OneTimePasswordDTO generateOTP(String mobileNo, boolean sendSms, String langCode,
      ApiVersion apiVersion)
      throws LoginException {

    OneTimePasswordDTO response = new OneTimePasswordDTO();
    if (null == mobileNo) {
      throw new LoginException(ErrorCode.INCORRECT_PARAM);
    }

    User user = userService.getUserByContactNumber(mobileNo);
    if (null == user) {
      throw new LoginException(ErrorCode.INVALID_MOBILE_NUMBER);
    }
    PilotAppUserProperty pilotProperty = pilotAppUserPropertyService
        .getUserProperty(user.getId());
    // Only an explicit FALSE in enableApp blocks the user. A missing property row or a null flag
    // lets the request through.
    if (null != pilotProperty && null != pilotProperty.getEnableApp()
        && pilotProperty.getEnableApp() == Boolean.FALSE) {
      throw new LoginException(ErrorCode.INVALID_USER);
    }

    // Rejects a V1 request only when BLOCK_PILOT_APP_API_V1 is true (default false) and
    // countPilotDeviceGreaterThanAppBuildNumber returns more than zero for this user and the
    // build-number constant. A null apiVersion skips the check entirely.
    if (null != apiVersion && apiVersion == ApiVersion.V1) {
      boolean blockApiV1 = primePropertyService
          .getBoolean(PrimePropertyName.BLOCK_PILOT_APP_API_V1, false);
      if (blockApiV1 && pilotDeviceService.countPilotDeviceGreaterThanAppBuildNumber(user.getId(),
          PilotAppConstants.APP_BUILD_NUMBER_BEFORE_NOTIFICATION_DASHBOARD).intValue() > 0) {
        throw new LoginException(ErrorCode.INVALID_USER);
      }
    }

    authenticationService.deleteOldOtp(user.getEmpCode());
    DateTime expiryTime = new DateTime().withFieldAdded(DurationFieldType.minutes(),
        OTP_EXIPIRY_IN_MINS);
    boolean isMockLogin = !sendSms;
    OneTimePassword otp = authenticationService.createNewOtp(user.getEmpCode(), isMockLogin,
        OTP_SIZE, expiryTime);
    // Without an SMS, the response template is the raw English message with both placeholders
    // unfilled.
    String otpTemplate = OTP_MESSAGE;
    if (sendSms) {
      otpTemplate = sendOtpSms(mobileNo, otp, user.getEmpCode(), langCode);
    }
    // Logs the employee code only, not the OTP key or value.
    log.info("Otp requested for {}", user.getEmpCode());
    response.setOtpKey(otp.getOtpKey().toString());
    response.setMobileNo(mobileNo);
    response.setOtpTemplate(otpTemplate);
    return response;

  }

  @Override
  public OneTimePasswordDTO resendOTP(String otpKey, boolean sendSms, String langCode) throws LoginException {

    OneTimePasswordDTO response = new OneTimePasswordDTO();
    if (null == otpKey) {
      throw new LoginException(ErrorCode.INCORRECT_PARAM);
    }

    // The previous OTP's targetId holds the employee code used below to look up an active user.
    OneTimePassword otpInstance = authenticationService.findByOtpKey(otpKey);
    if (null == otpInstance) {
      throw new LoginException(ErrorCode.INVALID_RESOURCE);
    }

    User user = userAuthenticationRepository
        .findByEmpCodeAndIsActiveTrue(otpInstance.getTargetId());
    if (user == null) {
      throw new LoginException(ErrorCode.NO_DATA_FOUND_FOR_USER);
    }

    // When isValidNow reports true, the same OTP, with the same key and value, is simply resent.
    // Otherwise it is replaced by a new OTP, and the client must use the new otpKey from the
    // response afterwards.
    if (otpInstance.isValidNow() == false) {
      authenticationService.deleteOldOtp(user.getEmpCode());
      DateTime expiryTime = new DateTime()
          .withFieldAdded(DurationFieldType.minutes(), OTP_EXIPIRY_IN_MINS);
      boolean isMockLogin = !sendSms;
      otpInstance = authenticationService.createNewOtp(user.getEmpCode(), isMockLogin, OTP_SIZE,
          expiryTime);
    }
    String otpTemplate = OTP_MESSAGE;
    if (sendSms) {
      // The SMS goes to the contact number stored on the user, not to any number supplied by the
      // caller.
      otpTemplate = sendOtpSms(String.valueOf(user.getContactNo()), otpInstance, user.getEmpCode(), langCode);
    }
    response.setOtpKey(otpInstance.getOtpKey().toString());
    response.setMobileNo(user.getContactNo());
    response.setOtpTemplate(otpTemplate);
    return response;
  }

  /**
   * noRollbackFor LoginException makes the incremented wrong-attempt count, saved just before
   * INVALID_OTP is thrown, commit rather than roll back. The same applies to the verified flag if
   * the user lookup then fails.
   */
  @Override
  @Transactional(rollbackFor = {Exception.class}, noRollbackFor = {LoginException.class})
  public UserDTO validateUserOTP(OneTimePasswordDTO request) throws LoginException {

    OneTimePasswordDTO response = new OneTimePasswordDTO();
    String otpKey = request.getOtpKey();
    String otpValue = request.getOtpValue();

    if (null == otpKey || null == otpValue) {
      throw new LoginException(ErrorCode.INCORRECT_PARAM);
    }

    // An unknown key is reported as INCORRECT_PARAM here, whereas resendOTP reports
    // INVALID_RESOURCE for the same case.
    OneTimePassword otpInstance = authenticationService.findByOtpKey(otpKey);
    if (otpInstance == null) {
      throw new LoginException(ErrorCode.INCORRECT_PARAM);
    }

    // The validity check comes before the value comparison, so an OTP that isValidNow rejects
    // never has its wrong-attempt count increased.
    if (otpInstance.isValidNow() == false) {
      throw new LoginException(ErrorCode.INVALID_OTP);
    }

    // compareTo of zero means exact, case-sensitive equality. A stored "0427" against a submitted
    // "427" fails and adds one wrong attempt; no attempt limit is checked in this method.
    if (otpInstance.getOtpValue().compareTo(otpValue) != 0) {
      otpInstance.setWrongAttemptCount(otpInstance.getWrongAttemptCount() + 1);
      authenticationService.saveOtp(otpInstance);
      throw new LoginException(ErrorCode.INVALID_OTP);
    }
    // The OTP is marked verified before the user lookup. Because of noRollbackFor, a later
    // NO_DATA_FOUND_FOR_USER still leaves it verified.
    authenticationService.setOtpVerified(otpInstance);
    log.info("Otp {}", otpInstance);
    User user = userAuthenticationRepository
        .findByEmpCodeAndIsActiveTrue(otpInstance.getTargetId());
    if (user == null) {
      throw new LoginException(ErrorCode.NO_DATA_FOUND_FOR_USER);
    }
    PilotAppUserProperty pilotAppUserProperty = pilotAppUserPropertyService
        .getUserProperty(user.getId());
    // A mockLogin of 0 means a real login, so the user's existing tokens are invalidated first.
    // The new token gets the mock flag only when the value is exactly 1.
    if (otpInstance.getMockLogin() == 0) {
      authenticationService.invalidateExistingTokens(user.getId());
    }
    // Access tokens last 30 days from now; an OTP validated on the 1st gives a token expiring on
    // the 31st of a 31-day month.
    DateTime expiryTime = new DateTime().withFieldAdded(DurationFieldType.days(), 30);
    String accessToken = authenticationService
        .createNewAccessToken(user.getId(), expiryTime, otpInstance.getMockLogin() == 1);
    log.info("Access token generated for {}", user.getEmpCode());
    UserDTO userData = UserConverter.convert(user, accessToken);
    // Licence number and photo come from the ERP profile. When it is missing, the fields stay as
    // UserConverter left them, and only a log line records the gap.
    PilotProfileDetailsDTO pilotDocumentDetailsDTO = driverErpService
        .getPilotProfileEntityById(user.getId());
    if (null != pilotDocumentDetailsDTO) {
      userData.setLicenceNumber(pilotDocumentDetailsDTO.getLicenceNumber());
      userData.setPhotoUrl(pilotDocumentDetailsDTO.getPhotoUrl());
    } else {
      log.info("Pilot profile entity getting null {}", user.getId());
    }
    // The user's currentLocation is used as the hub code for the parent hub.
    userData.setParentHub(nodeConverter.convert(
        hubService.findByHubCode(user.getCurrentLocation())));
    userData.setAppProperties(pilotAppPropertyService.getAllProperties());
    if (null != pilotAppUserProperty) {
      // The GPS protocol defaults to MQTT when there is no property row or no protocol set on it.
      userData.setGpsProtocol(pilotAppUserProperty.getGpsProtocol() == null ? GpsProtocol.MQTT
          .toString() : pilotAppUserProperty.getGpsProtocol().toString());
    } else {
      userData.setGpsProtocol(GpsProtocol.MQTT.toString());
    }

    // The onboarding type comes from the pilot pool cache, and falls back to RELAY when no cache
    // entry exists for the user.
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(user.getId(), true);
    if (null != pilotCacheObject) {
      userData.setOnBoardingType(pilotCacheObject.getOnBoardingType());
    } else {
      userData.setOnBoardingType(OnBoardingType.RELAY);
    }

    return userData;
  }

  @Override
  @Transactional(rollbackFor = {Exception.class})
  public void logoutUser(String accessToken) {
    // An unknown or uncached token resolves to null and logout does nothing. Otherwise
    // invalidateExistingTokens runs with the user's id, the same call validateUserOTP makes before
    // issuing a real-login token.
    User user = authenticationService.getUserByAccessTokenFromCache(accessToken);
    if (null != user) {
      authenticationService.invalidateExistingTokens(user.getId());
    }
  }

  /**
   * Fills only ${OTP_VALUE}, so a database template containing ${TIME} would be sent with that
   * token left in. Returning the unfilled template keeps the OTP value out of the API response.
   */
  private String sendOtpSmsTest(String mobileNo, OneTimePassword otp, String template) {
    String message = template.replace(OTP_VALUE, otp.getOtpValue());
    smsService.sendSms(mobileNo, message);
    return template;
  }

  /**
   * Fills both placeholders of OTP_MESSAGE: OTP 4821 produces text ending "is 4821. It will be
   * valid for 60 minutes." It returns the unfilled message, so the caller's response never
   * contains the OTP itself.
   */
  private String sendOtpSms(String mobileNo, OneTimePassword otp, String empCode, String langCode) {
    SupportedLanguage language = SupportedLanguage.getLanguageByCode(langCode);
    String otpMessage = OTP_MESSAGE;
    String message = otpMessage.replace(OTP_VALUE, otp.getOtpValue())
        .replace(TIME, TIME_UNIT);
    smsService.sendSms(mobileNo, message);
    return otpMessage;
  }
}
