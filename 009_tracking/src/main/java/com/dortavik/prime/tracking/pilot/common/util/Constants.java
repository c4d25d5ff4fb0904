/*
 * Holds shared values for the tracking code that cannot be instantiated: millisecond spans built
 * up from MILLIS_IN_MINUTE, distance, duration and temperature thresholds, String.format key
 * templates, metadata and header keys, and lookup maps and lists. Many durations are derived from
 * MILLIS_IN_MINUTE, MILLIS_IN_HOUR and MILLIS_IN_DAY, so changing one of those rescales every
 * value built on it. The single method maps a vehicle type to a percentage. For the maps and list
 * built with double braces, final fixes only the reference, so their entries can still be changed
 * by any holder.
 */
package com.dortavik.prime.tracking.pilot.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Constants {

  public static final String LATITUDE = "LATITUDE";

  public static final String LONGITUDE = "LONGITUDE";

  public static final String COLON = ":";

  public static final String HYPHEN = "-";

  public static final int LOADING_TIME = 23;

  public static final int UNLOADING_TIME = 23;

  /**
   * Template for String.format taking a string, an integral value, a string and an integral value:
   * format("A", 7L, "B", 2) gives "A:7:B:2". A non-integral argument in a %d slot throws
   * IllegalFormatConversionException.
   */
  public static final String ETA_KEY_FORMAT = "%s:%d:%s:%d";

  /**
   * Takes the same four slots as ETA_KEY_FORMAT but joins them with commas, so for the same
   * arguments the two templates always give different keys.
   */
  public static final String ETA_NEW_SINGLETON_KEY_FORMAT = "%s,%d,%s,%d";

  public static final String ETA_NEW_AVAILABLE_TIME = "VEHICLE_NEXT_AVAILABLE";

  public static final String ETA_LAST_NODE_ETA = "ETA_LAST_NODE_ETA";

  public static final String NO_ENTRY_PITSTOP_HOLD = "Auto pitstop hold due to no entry";

  public static final String PAYMENT_PENDING_PS_HOLD_REASON =
      "Auto pitstop hold due to payment pending";

  public static final long MILLIS_IN_SECOND = 1000;

  // 30 days in millis
  public static final Long PAYMENT_PENDING_PS_HOLD_TIME = 30L * 24 * 3600 * 1000;

  public static final Double ROUTE_CLOSENESS_THRESHOLD_IN_METERS = 1000D;

  /**
   * GPS freshness windows in minutes run 5 for vehicle events, 90 by default and 120 relaxed,
   * while fuel data gets 240.
   */
  public static final int VALID_GPS_DATA_DURATION_IN_MINUTES = 90;

  public static final int VALID_FUEL_DATA_DURATION_IN_MINUTES = 240;

  public static final int VALID_GPS_DATA_DURATION_IN_MINUTES_FOR_VEHICLE_EVENTS = 5;

  public static final int VALID_GPS_DATA_DURATION_IN_MINUTES_RELAXED = 120;

  public static final String DEFAULT_NOTIFICATION_TITLE = "FLEETLINE";

  /**
   * Time (in millis) the pilot gets to fill up fatigue test & create PS after entering into a hub
   */
  public static final Long HUB_WAIT_DURATION = 600_000L;

  /**
   * Minimum distance the vehicle needs to go before route is updated
   */
  public static final Double VEHICLE_SECTION_UPDATE_THRESHOLD = 1000D;

  public static final Double MINIMUM_PLACEMENT_GEOFENCE_IN_METERS = 400D;

  /**
   * Assuming average speed of 55 kmph
   */
  public static final Double AVERAGE_CITY_PLACEMENT_SPEED = 55D;

  public static final long MIN_DISTANCE_FOR_INDIRECT_NON_TRIP_KM = 150;

  /**
   * 50,000 m is 50 km, fifty times ROUTE_CLOSENESS_THRESHOLD_IN_METERS.
   */
  public static final Double MAXIMUM_DISTANCE_MOVED_IN_METRES_AFTER_VEHICLE_CLOSED_BUFFER = 50000D;

  public static final long MILLIS_IN_MINUTE = 60_000L;

  /**
   * Equals 3,600,000. Every span derived from here is computed in long because MILLIS_IN_MINUTE is
   * long.
   */
  public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;

  /**
   * A double copy lets divisions give fractional hours: 5,400,000 / 3,600,000.0 = 1.5, where long
   * division would give 1.
   */
  public static final double MILLIS_IN_HOUR_DOUBLE = MILLIS_IN_HOUR;

  public static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;

  public static final double MILLIS_IN_DAY_DOUBLE = MILLIS_IN_DAY;

  /**
   * 90 * 86,400,000 = 7,776,000,000 ms. This exceeds the int range, so it relies on MILLIS_IN_DAY
   * being long.
   */
  public static final long PILOT_PERFORMANCE_DATA_RETENTION_PERIOD = 90 * MILLIS_IN_DAY;

  /**
   * 1,800,000 ms, half of P2P_DELAY_PENALTY_INTERVAL (3,600,000 ms), so a growing delay crosses
   * the warning threshold before the penalty one. The vehicle movement pair below follows the same
   * 30/60-minute split.
   */
  public static final long P2P_DELAY_WARNING_INTERVAL = 30 * MILLIS_IN_MINUTE;

  public static final long P2P_DELAY_PENALTY_INTERVAL = 60 * MILLIS_IN_MINUTE;

  public static final long VEHICLE_MOVEMENT_DELAY_WARNING_INTERVAL = 30 * MILLIS_IN_MINUTE;

  public static final long VEHICLE_MOVEMENT_DELAY_PENALTY_INTERVAL = 60 * MILLIS_IN_MINUTE;

  public static final long PILOT_DELAY_IVR_WARNING_SCHEDULER_TIME_INTERVAL =
      7 * MILLIS_IN_MINUTE;

  public static final long PAYOUT_GENERATED_INTERVAL = 3 * MILLIS_IN_DAY;

  public static final int CWH_EXTRA_UNLOADING_BUFFER = 10;

  public static final Long SYSTEM_USER = 1L;

  public static final String SYSTEM_EMAIL = "1Admin@logistics.example";

  public static final String SYSTEM_GENERATED = "System Generated";

  public static final Long VEHICLE_GPS_DATA_ABSENT_TIME_IN_MINUTE = 30L;

  public static final String VEHICLE_TRACKING_SERVICE_ID = "System";

  public static final String TICKETING_SERVICE_ID = "ticketing.service@logistics.example";

  public static final int PS_WAITING_ALERT_THRESHOLD_IN_MINUTES = 10;

  /**
   * For industrial points an alert is generated after 20 minutes and closed on a 10-minute
   * threshold. The non-industrial closure threshold is 5 minutes.
   */
  public static final int PS_WAITING_ALERT_GENERATION_THRESHOLD_FOR_INDUSTRIAL_IN_MINUTES = 20;

  public static final int PS_WAITING_ALERT_CLOSURE_THRESHOLD_FOR_INDUSTRIAL_IN_MINUTES = 10;

  public static final int PS_WAITING_ALERT_CLOSURE_THRESHOLD_FOR_NON_INDUSTRIAL_IN_MINUTES = 5;

  public static final int UNS_ALERT_THRESHOLD_IN_MINUTES = 10;

  /**
   * 10 * 60,000 = 600,000 ms, the same span as the 10-minute UNS_ALERT_THRESHOLD_IN_MINUTES but
   * expressed in millis.
   */
  public static final long UNS_NOTIFICATION_DURATION_IN_MILLIS = 10L * Constants.MILLIS_IN_MINUTE;

  public static final int UNS_NOTIFICATION_END_THRESHOLD_IN_MINUTES = 5;

  public static final int CWH_UNS_ALERT_THRESHOLD_IN_MINUTES = 15;

  public static final double ROUTE_DETOUR_ALERT_DISTANCE_THRESHOLD_IN_METERS = 30_000D;

  // 24 hours
  public static final long MAX_ALLOWED_ACTIVITY_EXTENTION_WINDOW = MILLIS_IN_DAY;

  // 30 minutes buffer in last location validation time
  public static final long MAX_LAST_LOCATION_VALIDATION_TIME_BUFFER = 30 * MILLIS_IN_MINUTE;

  public static final long SCHEDULED_MAINTENANCE_KM_THRESHOLD = 38000L;
  public static final long TATA_SECOND_ONWARD_SM_KM_THRESHOLD = 75000L;

  /**
   * 100,000 m, that is a 100 km radius.
   */
  public static final double SCHEDULED_MAINTENANCE_SERVICE_CENTER_RADIUS_METER = 100000;

  public static final String ON_TRIAL_PILOT_MARKER = "DR-T";

  /**
   * HH is the 24-hour field, so no AM/PM marker is needed. MM is the month, while mm is minutes.
   */
  public static final String STANDARD_DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";

  public static final Long EPOCH_OF_2017 = 1483209000000L;

  public static final String AUTHORIZATION = "Authorization";

  public static final String CONTENT_TYPE = "Content-Type";

  public static final String APPLICATION_JSON = "application/json";

  public static final int VEHICLE_CURRENT_VERSION = 1;

  public static final int VEHICLE_TYPE_CURRENT_VERSION = 1;

  public static final String VEHICLE_INDEX = "vehicle_master_new";

  public static final String VEHICLE_TYPE_INDEX = "vehicle_type_master";

  public static final String VERSION_FIELD = "version";

  // Some Elasticsearch fields have .keyword appended to them which cannot be left out
  public static final String ELASTIC_KEYWORD_APPENDER = "keyword";

  /**
   * Every month is treated as 30 days, so combined with HOUR_IN_DAY a month counts as 30 * 24 =
   * 720 hours.
   */
  public static final Integer DAY_IN_MONTH = 30;

  public static final Integer HOUR_IN_DAY = 24;

  public static final String CLIENT_FOR_EUROSCAN_DATA = "Dortavik";

  /**
   * The quoted 'at' is literal text in the pattern, so it appears verbatim between the date part
   * and the 24-hour time.
   */
  public static final String DATE_FORMAT_1 = "MMM dd yyyy 'at' HH:mm";

  public static final String DATE_FORMAT_2 = "dd-MM-yyyy HH:mm";

  public static final String DORTAVIK_CIN = "U74999HR2014PTC053030";

  public static final String DORTAVIK_PAN = "AAFCT0838F";

  public static final String DORTAVIK_CG_ACT_NO = "475/STA/08/2016";

  // The following constants are used by the chatbot when no real entity is required
  public static final String CHATBOT_TICKET_ID = "chatbot_system";

  public static final String CHATBOT_TICKET_TITLE = "title";

  public static final String CHATBOT_TICKET_STATUS = "ticketStatus";

  public static final String CHATBOT_TICKET_CLOSURE_FEEDBACK_METADATA_KEY = "closureFeedback";

  public static final String CHATBOT_TICKET_CLOSURE_NOTIFICATION_ACKNOWLEDGED_METADATA_KEY =
      "closureNotificationAcknowledged";

  public static final String CHATBOT_TICKET_CREATION_CONVERSATION_FEEDBACK_METADATA_KEY =
      "ticketCreationConversationFeedback";

  public static final String CHATBOT_TICKET_ID_METADATA_KEY = "ticketId";

  public static final String CHATBOT_HISTORY_METADATA_TICKET_GENERATOR_TYPE_KEY =
      "ticketGeneratorType";

  public static final String CHATBOT_HISTORY_METADATA_TICKET_GENERATOR_ID_KEY =
      "ticketGeneratorId";

  public static final String CHATBOT_HISTORY_METADATA_CLOSURE_FEEDBACK_REQUIRED_KEY =
      "closureFeedbackRequired";

  /**
   * The history and plain boolean-string pairs hold the same "true" and "false" text, so both
   * pairs compare equal to the same stored values.
   */
  public static final String CHATBOT_HISTORY_BOOLEAN_TRUE_STRING_VALUE = "true";

  public static final String CHATBOT_HISTORY_BOOLEAN_FALSE_STRING_VALUE = "false";

  public static final String CHATBOT_BOOLEAN_TRUE_STRING_VALUE = "true";

  public static final String CHATBOT_BOOLEAN_FALSE_STRING_VALUE = "false";

  /**
   * Has the same value as PILOT_HELPLINE_GENERATOR_KEY, just as TICKET_ID_METADATA_KEY and
   * TICKET_CLOSURE_FEEDBACK_METADATA_KEY repeat chatbot keys. Changing only one of a pair would
   * make those keys stop matching.
   */
  public static final String PILOT_HELPLINE_TICKET_GENERATOR_KEY = "PILOT_HELPLINE";

  public static final String WORK_REQUEST_TICKET_STAGE = "WORK_REQUEST";

  public static final String DEFAULT_TICKET_STAGE = "DEFAULT";

  /**
   * String.format fills the two %s slots in order. With arguments "north" and "x", the result ends
   * in subDepartment=maintenance_north&specificDepartment=maintenance_x.
   */
  public static final String MAINT_DESK_HUB_NAME =
      "businessUnit=prime&department=maintenance&subDepartment=maintenance_%s&specificDepartment"
          + "=maintenance_%s";

  public static final Long GOVERNMENT_DOCUMENT_ID = 0L;

  public static final Long GOVERNMENT_DOCUMENT_DOUBLE_DRIVER = Long.MAX_VALUE;

  public static final String CHATBOT_MEDIA_URL = "media_url";

  public static final int LEAVE_DURATION_WRONG_DUTY_OUT_DAYS = 1;

  public static final int COVID_LEAVE_DURATION_DAYS = 7;

  public static final String TATA_MANUFACTURER = "TATA";

  public static final String SM_SERVICE_TYPE = "SCHEDULED_MAINTENANCE";

  /**
   * 5.0 is exactly representable as a float, so comparing it with a double loses nothing.
   */
  public static final Float HIGHEST_CUMULATIVE_SCORE = 5.0f;

  public static final Integer DEFAULT_PENDING_FOR_CONFIRMATION_LINE_HAUL_EXPIRY_MINUTES = 5;

  public static final double DEFAULT_HOP_POLY_LINE_TAT_INCREASE = 0.4D;

  // TODO: Put these in Enum to have a generic handling
  public static int getHopPolylineTatPercentageIncrease(String vehicleType) {
    // Every branch, the default included, returns 20, so the result is 20 for any non-null type. A
    // null vehicleType throws NullPointerException, because a switch on a String rejects null.
    switch (vehicleType) {
      case "TYPE_22":
        return 20;
      case "TYPE_24":
        return 20;
      case "TYPE_32":
        return 20;
      case "TYPE_22_REEFER":
        return 20;
      case "TYPE_24_REEFER":
        return 20;
      case "TYPE_32_REEFER":
        return 20;
      case "TYPE_32_SINGLE_AXLE":
        return 20;
      default:
        return 20;
    }
  }

  /**
   * Three slots for a string, an integral value and a string: format("C", 3, "R") gives "C:3:R".
   */
  public static final String CLIENT_CODE_ROUTE_ID_TOUCH_POINT_SEQ_MAP_KEY = "%s:%d:%s";

  public static final String IVR_PROFILE = "prime_eway_bill";

  public static final String P2P_AFTER_REPORT_WAIT_TIME_EXCEEDED_IVR_PROFILE =
      "prime_after_report_warning";

  public static final String P2P_AFTER_P2P_CHANGEOVER_WAIT_TIME_EXCEEDED_IVR_PROFILE =
      "prime_after_p2p_warning";

  public static final Double
    P2P_AFTER_REPORT_WAIT_TIME_EXCEEDED_PENALTY_AMOUNT = 500D;

  public static final Double P2P_AFTER_CHANGEOVER_WAIT_TIME_EXCEEDED_PENALTY_AMOUNT = 500D;

  public static final String AMOUNT = "amount";

  public static final Long DEFAULT_MISSED_TRIP_CLOSURE_START_CUT_OFF_TIME = 1549179000000L;

  /**
   * Arrays.asList returns a fixed-size list: set works, but add and remove throw
   * UnsupportedOperationException.
   */
  public static final List<String> POD_LOCATIONS = Arrays.asList("POD Cell", "Finance POD Cell");

  /**
   * An anonymous HashMap subclass filled in an instance initializer. Keys are bare two-letter
   * codes and values are upper-case names, unlike ewayBillStateCode.
   */
  public static final Map<String, String> fuelPumpStateMap = new HashMap<String, String>() {{
    put("AP", "ANDHRA PRADESH");
    put("AR", "ARUNACHAL PRADESH");
    put("AS", "ASSAM");
    put("BR", "BIHAR");
    put("CH", "CHANDIGARH");
    put("CG", "CHHATTISGARH");
    put("DL", "DELHI");
    put("GA", "GOA");
    put("GJ", "GUJARAT");
    put("HR", "HARYANA");
    put("HP", "HIMACHAL PRADESH");
    put("JK", "JAMMU AND KASHMIR");
    put("JH", "JHARKHAND");
    put("KA", "KARNATAKA");
    put("KL", "KERALA");
    put("MZ", "MIZORAM");
    put("MP", "MADHYA PRADESH");
    put("MN", "MANIPUR");
    put("ML", "MEGHALAYA");
    put("MH", "MAHARASHTRA");
    put("NL", "NAGALAND");
    put("OD", "ODISHA");
    put("PB", "PUNJAB");
    put("RJ", "RAJASTHAN");
    put("SK", "SIKKIM");
    put("TN", "TAMIL NADU");
    put("TR", "TRIPURA");
    put("TS", "TELANGANA");
    put("UP", "UTTAR PRADESH");
    put("UK", "UTTARAKHAND");
    put("WB", "WEST BENGAL");
  }};

  /**
   * Keys carry an IN- prefix and values are in title case. Several codes differ from
   * fuelPumpStateMap (IN-OR vs OD, IN-TG vs TS, IN-CT vs CG, IN-UT vs UK), so adding or stripping
   * the prefix alone does not translate keys between the maps. This map has 34 entries against 31
   * there.
   */
  public static final Map<String, String> ewayBillStateCode = new HashMap<String, String>() {{
    put("IN-AP", "Andhra Pradesh");
    put("IN-AR", "Arunachal Pradesh");
    put("IN-AS", "Assam");
    put("IN-BR", "Bihar");
    put("IN-CH", "Chandigarh");
    put("IN-CT", "Chhattisgarh");
    put("IN-DL", "Delhi");
    put("IN-GA", "Goa");
    put("IN-GJ", "Gujarat");
    put("IN-HR", "Haryana");
    put("IN-HP", "Himachal Pradesh");
    put("IN-JK", "Jammu And Kashmir");
    put("IN-JH", "Jharkhand");
    put("IN-KA", "Karnataka");
    put("IN-KL", "Kerala");
    put("IN-MZ", "Mizoram");
    put("IN-MP", "Madhya Pradesh");
    put("IN-MN", "Manipur");
    put("IN-ML", "Meghalaya");
    put("IN-MH", "Maharashtra");
    put("IN-NL", "Nagaland");
    put("IN-OR", "Odisha");
    put("IN-PB", "Punjab");
    put("IN-RJ", "Rajasthan");
    put("IN-SK", "Sikkim");
    put("IN-TN", "Tamil Nadu");
    put("IN-TR", "Tripura");
    put("IN-TG", "Telangana");
    put("IN-UP", "Uttar Pradesh");
    put("IN-UT", "Uttarakhand");
    put("IN-WB", "West Bengal");
    put("IN-PY", "Pondicherry");
    put("IN-DD", "Daman And Diu");
    put("IN-DN", "Dadra And Nagra Haveli");
  }};

  public static final String LOADING = "LOADING";

  public static final String UNLOADING = "UNLOADING";

  public static final String TOUCHING = "TOUCHING";

  public static final String PRIME = "PRIME";

  public static final String GREEN = "GREEN";

  /**
   * Entries are lower case, so a contains check for "PNG" misses unless the caller lower-cases the
   * extension first.
   */
  public static final List<String> VALID_IMAGE_EXTENSIONS = new ArrayList<String>() {{
    add("png");
    add("jpg");
    add("jpeg");
  }};


  /**
   * Holds the same text as UNLOADING.
   */
  public static final String TAG_NAME_FOR_NON_CWH_TAGGED_DOC = "UNLOADING";


  public static final String POD_DOC_NAME_INIT_FOR_LR_DOCS_ORIGIN = "LR";
  /**
   * Touching and destination documents both start with POD. Only origin documents start with LR.
   */
  public static final String POD_DOC_NAME_INIT_FOR_LR_DOCS_TOUCHING = "POD";
  public static final String POD_DOC_NAME_INIT_FOR_LR_DOCS_DESTINATION = "POD";

  public static final Long DEFAULT_IVR_PSE_ALERT_THRESHOLD = 600_000L;

  /**
   * Collections.singletonList is immutable: add, remove and set all throw
   * UnsupportedOperationException.
   */
  public static final List<String> POD_NON_CMS_CLIENTS = Collections.singletonList("VYOM");

  public static final String IMAGE_URL_METADATA_KEY = "imageUrl";

  public static final Integer MIN_PUNCTURE_IMG_COUNT = 1;

  public static final Integer MAX_PUNCTURE_IMG_COUNT = 5;

  public static final String PILOT_TRACKING_CLIENT_ID = "PRIME-PILOT";

  public static final String PILOT_HELPLINE_GENERATOR_KEY = "PILOT_HELPLINE";

  public static final String CHATBOT_GENERATOR_KEY = "CHATBOT";

  public static final String TICKET_PILOT_ID_METADATA_KEY = "pilotId";

  public static final String TICKET_ID_METADATA_KEY = "ticketId";

  public static final String TICKET_CREATION_SOURCE_METADATA_KEY = "creationSource";

  public static final String TICKET_CLOSURE_FEEDBACK_METADATA_KEY = "closureFeedback";

  public static final String CHATBOT_TICKET_TYPE = "CHATBOT";

  public static final List<String> RZM_CLIENT_CODES = Arrays.asList("RZM", "RZME");

  public static final String PUNCTURE_TICKET_TYPE = "PUNCTURE";

  public static final String MTRF_CLIENT_CODE = "MTRF";

  public static final Double ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND = 95.0;

  public static final Double ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND = 105.0;
  
  /**
   * The general range is 95 to 105, while duty uses the narrower 95 to 99.3. A reading of 100
   * therefore passes the first check and fails the duty one.
   */
  public static final Double ALLOWED_PILOT_TEMPERATURE_LOWER_BOUND_FOR_DUTY = 95.0;

  public static final Double ALLOWED_PILOT_TEMPERATURE_UPPER_BOUND_FOR_DUTY = 99.3;

  public static final Double MAX_SPEED_FOR_TRIP = 100.0;

  public static final String MANUAL_DEDUCTION = "MANUAL_DEDUCTION";

  public static final String ARREARS_ADJUSTMENT = "ARREARS_ADJUSTMENT";

  public static final Long RELAY_SHIFT_DATE = 1585679400000L; //01-April-2020

  public static final Integer PAYOUT_UPLOAD_FILE_MAX_ROW_LIMIT = 5000;

  /**
   * Stored as a negative number: a balance of -4,000 lies above this limit and -6,000 below it.
   */
  public static final Double PILOT_SECURITY_MAX_DEBIT_LIMIT = -5000D;

  /**
   * 5 * 60 * 1000 = 300,000, five minutes in millis. Unlike the 30-day hold above, this product
   * fits in int.
   */
  public static final Integer ACTIVITY_EXTEND_UPDATE_BUFFER = 5 * 60 * 1000;

  /**
   * Has the same text as NO_BANK_TRANSACTIONS_MSG.
   */
  public static final String EMPTY_WALLET_RESPONSE_MSG =
      "Transactions done on your code will be visible here";

  public static final String NO_BANK_TRANSACTIONS_MSG =
      "Transactions done on your code will be visible here";

  public static final String NO_TRANSACTIONS_MSG =
    "No Transactions done";

  public static final String INFLOW = "INFLOW";

  public static final String RUPEES_SYMBOL = "\u20b9 ";

  public static final String DUTY_PAYOUT = "DUTY_PAYOUT";

  public static final String PILOT_RELATIONSHIP = "Pick & Drop Partner";

  /**
   * Given in kilometres, while most distances here are in metres: 20 km is 20,000 m.
   */
  public static final double AUTO_CHECK_IN_GEO_FENCE_RADIUS_IN_KM = 20D;

  public static final String CHAALAK_MAALAK_VENDOR_CODE = "RSPL";

  public static final Integer DEFAULT_PILOT_TRIP_REJECT_PENALTY_UNAVAILABILITY_HOURS = 12;

  public static final String PP_PAYOUT_SHEET_1 = "pilot_payout";
  public static final String PP_PAYOUT_SHEET_2 = "advance";
  public static final String PP_PAYOUT_SHEET_3 = "fuel";
  public static final String PP_PAYOUT_SHEET_4 = "km_details";

  /**
   * Keys repeat the literals of PP_PAYOUT_SHEET_1 to PP_PAYOUT_SHEET_4 rather than referencing
   * them, so renaming a sheet constant leaves this map keyed by the old name.
   */
  public static final Map<String, Integer> excelSheetNumberNameMap = new HashMap<String, Integer>() {{
    put("pilot_payout", 18);
    put("advance", 5);
    put("fuel", 6);
    put("km_details", 8);
  }};

  public static final Double PRIMARY_PILOT_NODE_IN_GEO_FENCE_DISTANCE_DEFAULT_VALUE = 500D;

  /**
   * Together with the final class, the throwing constructor means no subclass can exist and even a
   * reflective call fails, so only static members are usable.
   */
  private Constants() {
    throw new AssertionError();
  }

}
