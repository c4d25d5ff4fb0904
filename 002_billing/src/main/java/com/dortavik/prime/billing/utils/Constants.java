/*
 * Holds shared constant values for the billing module: separators and line endings for CSV output,
 * temporary paths for log and zip files, pieces of S3 web addresses, page-size limits, time-zone
 * and fuel-billing time settings, and the header rows of two trip book reports. Every member is a
 * public static final field, so there is no shared mutable field and no call order to keep. Fields
 * are initialised in the order they appear, which matters for the one derived value. Several
 * fields hold the same text under different names, so changing one leaves the others unchanged.
 */
package com.dortavik.prime.billing.utils;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.MonthDay;

public class Constants {
    public static final String TOPIC = "AUDIT_LOG";

    /**
     * Name of the standard HTTP response header that tells a client to treat the body as a
     * download and carries its file name.
     */
    public static final String CONTENT_DISPOSITON_HEADER = "Content-Disposition";
    public static final String ATTACHMENT_FILE_HEADER = "Attachment-File-Name";

    public static final String AUDIT_APP_ID = "PRIME_BILLING";

    /**
     * Holds the same hyphen as CWH_CODE_SEPARATOR and HYPHEN, but each is a separate field, so
     * changing this one does not change how the others join or split text.
     */
    public static final String CONTRACT_ROUTE_SEPARATOR = "-";

    /**
     * Upper limit for a requested page size; DEFAULT_PAGE_SIZE, at 20, lies within it.
     */
    public static final int MAX_PAGE_SIZE = 100;
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * A hyphen as well, so a code joined with it cannot be split back into its parts if one of
     * those parts itself contains a hyphen.
     */
    public static final String CWH_CODE_SEPARATOR = "-";

    /**
     * Ends in a slash, so a name can be appended directly: the name import42 plus LOG_FILE_EXT
     * gives /tmp/import42.csv. It is the same directory as ZIP_FILE_BASE_PATH.
     */
    public static final String LOG_FILE_PREFIX = "/tmp/";

    public static final String LOG_FILE_EXT = ".csv";

    /**
     * A plain comma with no quoting rule, so a value that itself contains a comma would shift
     * every column after it unless it is quoted before joining.
     */
    public static final String CSV_SEPERATOR = ",";

    public static final String HYPHEN = "-";

    /**
     * A bare line feed, with no carriage return before it.
     */
    public static final String CSV_NEW_LINE = "\n";

    public static final String CSV_EXTENSION = ".csv";

    /**
     * Has a slash at both ends, so a file name can go straight after it and it can follow a host
     * with no separator added.
     */
    public static final String STATIC_IMPORT_LOG_FILES_CONTEXT_PATH = "/static/importlog/";

    public static final String CONTENT_TYPE_CSV = "application/csv";

    public static final String HTTP_SCHEME_HOST_SEPARATOR = "://";

    /**
     * Same text as S3_URL_BUCKET_END_1; the trailing slash lets a bucket name and object key
     * follow as path segments.
     */
    public static final String S3_BASE_URL = "https://s3-ap-southeast-1.amazonaws.com/";

    /**
     * Scheme prefix of the URI form that Java's zip file system provider opens; put before an
     * absolute path such as ZIP_FILE_BASE_PATH plus DOCUMENT_ZIP_FILE_NAME, it addresses
     * /tmp/documents.zip as a zip file system.
     */
    public static final String ZIP_FILE_PATH_PREFIX = "jar:file:";

    public static final String ZIP_FILE_EXTENSION = ".zip";

    public static final String ZIP_FILE_BASE_PATH = "/tmp/";

    /**
     * Already ends with ZIP_FILE_EXTENSION, so appending that extension again would give a doubled
     * suffix.
     */
    public static final String DOCUMENT_ZIP_FILE_NAME = "documents.zip";

    /**
     * This and the next field are path-style S3 endpoints, where the bucket name is the first path
     * segment after the trailing slash. This one names a regional endpoint and the next one the
     * global endpoint.
     */
    public static final String S3_URL_BUCKET_END_1 = "https://s3-ap-southeast-1.amazonaws.com/";

    public static final String S3_URL_BUCKET_END_2 = "https://s3.amazonaws.com/";

    /**
     * This and the next field are virtual-hosted-style host suffixes that start with a dot and
     * carry no scheme, so a full host is HTTPS_PREFIX, then the bucket name, then the suffix.
     */
    public static final String S3_URL_BUCKET_BEGIN_1 = ".s3-ap-southeast-1.amazonaws.com";

    public static final String S3_URL_BUCKET_BEGIN_2 = ".s3.amazonaws.com";

    public static final String HTTPS_PREFIX = "https://";

    public static final String TRIP_STATUS_CLOSED = "CLOSED";

    /**
     * A relative path with no leading or trailing slash, so whatever it is joined to must supply
     * the slash in front of it.
     */
    public static final String INVOICE_DOCUMENT_ZIP_URL_ENDPOINT = "master/invoice/trip/document";

    /**
     * This field and the next two hold method names as strings, so the compiler does not check
     * them; renaming getStr, toString or withZone on the types they refer to would fail only when
     * the name is looked up at run time.
     */
    public static final String ENUM_DSPLAY_METHOD = "getStr";

    public static final String DATETIME_DISPLAY_METHOD = "toString";

    public static final String DATETIME_SET_ZONE_METHOD = "withZone";

    /**
     * A tz database zone ID with a fixed offset of five hours thirty minutes and no daylight
     * saving, so local clock hours never shift during the year.
     */
    public static final String DATETIME_ZONE_ASIA_KOLKATA = "Asia/Kolkata";

    /**
     * A boxed Integer, not a primitive, so it is not a compile-time constant and
     * TWELVE_PM_MILLIS_OF_DAY is computed when the class initialises; it must stay declared above
     * that field, which reads and unboxes it. That field works out to 12 × 3,600,000 = 43,200,000.
     */
    public static final Integer FUEL_BILLING_DATE_HOUR_OF_DAY = 12;

    /**
     * DateTimeZone.forID throws IllegalArgumentException for an unknown ID, which would make
     * loading this class fail; the ID above is a known zone.
     */
    public static final DateTimeZone IST_ZONE = DateTimeZone.forID(DATETIME_ZONE_ASIA_KOLKATA);

    public static final int ONE = 1;

    public static final int DAYS_IN_FORTNIGHT = 15;

    /**
     * The length of the longest month; months with 28, 29 or 30 days end earlier, so a day number
     * up to 31 is not valid in every month.
     */
    public static final int MAX_DAYS_IN_MONTH = 31;

    /**
     * 12:00 as millis of the day (FUEL_BILLING_DATE_HOUR_OF_DAY hours).
     */
    public static final int TWELVE_PM_MILLIS_OF_DAY = FUEL_BILLING_DATE_HOUR_OF_DAY * 60 * 60 * 1000;

    /**
     * Days on which no detention is counted, every year: Republic Day, Independence Day, Gandhi
     * Jayanti.
     */
    public static final List<MonthDay> nationalHolidayInstances = Arrays.asList(
        new MonthDay(1, 26), new MonthDay(8, 15), new MonthDay(10, 2));

    /**
     * Fourth PAN characters (holder type) of unregistered clients the business development
     * surcharge applies to: P individual, H Hindu undivided family.
     */
    public static final String PAN_BD_APPLICABLE_CHARSET = "PH";

    /**
     * The same text as TripBookFieldPropertyConstants.GREEN_TEMPERATURE_REPORT, but the two are
     * separate literals, so a change to one leaves the other unchanged.
     */
    public static final String GREEN_TEMPERATURE_REPORT_DOCUMENT_NAME = "Green Temperature Report";

    /**
     * Twenty-six comma-separated titles, from Book ID to Invoice Dispatch Date, with no trailing
     * newline; a data row lines up with this header only if it has the same 26 values in the same
     * order. The pieces are joined in the middle of titles, for example Total Pre-tax and Amount.
     */
    public static final String TRIP_BOOK_LITE_REPORT_HEADER = "Book ID,Trip ID,Trip Start Date and Time,"
        + "Trip End Date and Time,Vehicle Number,Vehicle Type,LR Date,GR Number,Freight Charges"
        + ",Non-freight Charges,Fuel Surcharge,Detention Charges,Loading/Unloading Charges,Multiple "
        + "Pickup/Delivery Charges,Green Tax Charges,Incidental Charges,Other Charges,Total Pre-tax"
        + " Amount,Taxes,Invoice Amount,Invoice #,Invoice Status,Invoice Created At,Invoice Approval "
        + "Date,Invoice Email Date,Invoice Dispatch Date";

    /**
     * A single header row split into sections by empty columns, where each pair of adjacent commas
     * adds a blank title: trip details, freight, fuel surcharge, loading detention, three
     * touchpoint detention blocks, unloading detention, loading and unloading charges, three
     * touchpoint loading/unloading blocks, multiple pickup/delivery, green tax, three incidental
     * and four other charge slots, then six POD readings, six client readings and six documents.
     * Titles such as Rate and Touchpoint CWH repeat, so only a column's position identifies it.
     */
    public static final String TRIP_BOOK_DETAIL_REPORT_HEADER = "Book ID,Trip ID,Trip Code,Client Code"
        + ",Status,Trip Start Date and Time,Trip End Date and Time,Client Route,Origin CWH,Touchpoint "
        + "CWH,Destination CWH,Vehicle Number,Vehicle Type,LR Date,GR "
        + "Number,,Contract "
        + "Route "
        + "Id,"
        + "Contract "
        + "Id,Contract "
        + "Route,"
        + "Route "
        + "Type,Freight "
        + "Type,Origin City,Touchpoint "
        + "Cities,"
        + "Destination City,Freight Charge Basis,Freight Charge Per Uom,Uom Quantity,Freight "
        + "Charge,,Fuel"
        + " "
        + "Surcharge Applicability,Clause "
        + "Type,"
        + "Fuel % Component,Mileage(kmpl),Base Diesel Rate Type,Base Diesel Rate  "
        + "Derivation,Base"
        + " Diesel Rate "
        + "Date,"
        + "Diesel Rate "
        + "Cities Applicable,"
        + "Billing Diesel Rate Derivation,Period Type,Specific Days of Period,Billing Diesel Rate "
        + "Date,Diesel Rate Source,Tolerance Band Applicability,Tolerance Band Type,Tolerance "
        + "Band Amount, Diesel Rate Difference,Tolerance Band Hit, Fuel Surcharge,,Detention "
        + "Applicability,Detention Calculation Type,Rate,Loading CWH,CWH Exclusion Hours,Loading "
        + "Check-in Date and Time(POD),Loading Check-out Date and Time(POD),Loading Check-in Date "
        + "and Time(Pilot App),Loading Check-out Date and Time(Pilot App),Loading Detention Hours"
        + "(POD),Loading Detention Hours(Pilot App),Loading Detention Billable Hours(POD),Loading "
        + "Detention Billable Hours(Pilot App),Loading Detention Charges(POD),Loading Detention "
        + "Charges(Pilot App),Loading Detention Charges(Manual Input),Loading Detention Charges "
        + "Applicable,,Detention Applicability,Detention Calculation Type,Rate,Touchpoint "
        + "CWH,CWH "
        + "Exclusion "
        + "Hours,Touchpoint "
        + "Check-in "
        + "Date and "
        + "Time(POD),Touchpoint Check-out Date and Time(POD),Touchpoint Check-in Date and "
        + "Time(Pilot"
        + " App),Touchpoint Check-out Date and Time(Pilot App),Touchpoint Detention Hours(POD),"
        + "Touchpoint "
        + "Detention "
        + "Hours(Pilot "
        + "App),Touchpoint "
        + "Detention "
        + "Billable "
        + "Hours(POD),"
        + "Touchpoint "
        + "Detention "
        + "Billable "
        + "Hours(Pilot "
        + "App),Touchpoint Detention "
        + "Charges(POD),Touchpoint Detention Charges(Pilot App),Touchpoint Detention Charges"
        + "(Manual Input),Touchpoint Detention Charges Applicable,,Detention Applicability,"
        + "Detention Calculation Type,Rate,Touchpoint CWH,CWH Exclusion Hours,Touchpoint Check-in "
        + "Date and Time(POD),Touchpoint Check-out Date and Time(POD),Touchpoint Check-in Date and "
        + "Time(Pilot App),Touchpoint Check-out Date and Time(Pilot App),Touchpoint Detention "
        + "Hours(POD),"
        + "Touchpoint "
        + "Detention Hours(Pilot App),Touchpoint "
        + "Detention "
        + "Billable Hours"
        + "(POD),Touchpoint "
        + "Detention "
        + "Billable Hours"
        + "(Pilot App),"
        + "Touchpoint "
        + "Detention "
        + "Charges(POD),"
        + "Touchpoint "
        + "Detention "
        + "Charges(Pilot "
        + "App),"
        + "Touchpoint "
        + "Detention "
        + "Charges"
        + "(Manual "
        + "Input),"
        + "Touchpoint "
        + "Detention "
        + "Charges Applicable,,Detention Applicability,Detention Calculation Type,Rate,Touchpoint "
        + "CWH,"
        + "CWH "
        + "Exclusion "
        + "Hours,"
        + "Touchpoint "
        + "Check-in "
        + "Date and "
        + "Time(POD),"
        + "Touchpoint "
        + "Check-out "
        + "Date and "
        + "Time(POD),"
        + "Touchpoint "
        + "Check-in "
        + "Date and "
        + "Time(Pilot "
        + "App),"
        + "Touchpoint "
        + "Check-out "
        + "Date and "
        + "Time(Pilot "
        + "App),"
        + "Touchpoint "
        + "Detention Hours(POD),Touchpoint Detention Hours(Pilot App),Touchpoint Detention "
        + "Billable Hours(POD),Touchpoint Detention Billable Hours(Pilot App),Touchpoint "
        + "Detention Charges(POD),Touchpoint Detention Charges(Pilot App),Touchpoint Detention "
        + "Charges(Manual Input),Touchpoint Detention Charges Applicable,,Detention Applicability,"
        + "Detention Calculation Type,Rate,Unloading CWH,CWH Exclusion Hours,Unloading Check-in "
        + "Date and Time(POD),Unloading Check-out Date and Time(POD),Unloading Check-in Date and "
        + "Time(Pilot App),Unloading Check-out Date and Time(Pilot App),Unloading Detention "
        + "Hours(POD),Unloading Detention Hours(Pilot App),Unloading Detention Billable "
        + "Hours(POD),Unloading Detention Billable Hours(Pilot App),Unloading Detention "
        + "Charges(POD),Unloading Detention Charges(Pilot App),Unloading Detention Charges(Manual "
        + "Input),Unloading Detention Charges Applicable,,Loading Charges Applicability,Loading "
        + "CWH,Loading CWH Charge Type,Loading CWH Uom Type,Loading CWH Uom Rate,Loading CWH Uom "
        + "Quantity,Loading CWH Charges(Fixed),Loading CWH Charges(POD),Loading Charges Applicable"
        + ",,Unloading Charges Applicability,Unloading CWH,Unloading CWH Charge Type,Unloading CWH"
        + " Uom Type,Unloading CWH Uom Rate,Unloading CWH Uom Quantity,Unloading CWH Charges"
        + "(Fixed),Unloading CWH Charges(POD),Unloading Charges Applicable,,Touchpoint "
        + "CWH,Activity "
        + "Type,"
        + "Loading "
        + "Charges "
        + "Applicability,"
        + "Unloading "
        + "Charges "
        + "Applicability,"
        + "Loading/Unloading"
        + " CWH Charge Type,Loading/Unloading CWH Uom Type,Loading/Unloading CWH Uom Rate,"
        + "Loading/Unloading CWH Uom Quantity,Loading/Unloading CWH Charges(Fixed),Loading/"
        + "Unloading CWH Charges(POD),Loading/Unloading Charges Applicable,,Touchpoint "
        + "CWH,Activity Type,Loading Charges Applicability,Unloading Charges Applicability,Loading"
        + "/Unloading CWH Charge Type,Loading/Unloading CWH Uom Type,Loading/Unloading CWH Uom "
        + "Rate,Loading/Unloading CWH Uom Quantity,Loading/Unloading CWH Charges(Fixed),Loading/"
        + "Unloading CWH Charges(POD),Loading/Unloading Charges Applicable,,Touchpoint "
        + "CWH,Activity Type,Loading Charges Applicability,Unloading Charges "
        + "Applicability,Loading"
        + "/Unloading CWH Charge Type,Loading/Unloading CWH Uom Type,Loading/Unloading CWH Uom "
        + "Rate,Loading/Unloading CWH Uom Quantity,Loading/Unloading CWH Charges(Fixed),Loading/"
        + "Unloading CWH Charges(POD),Loading/Unloading Charges Applicable,,Multiple Pickup/"
        + "Delivery Charge Applicability,Rate per Pickup/Delivery,Additional CWH count,Multiple "
        + "Pickup/Delivery Charges Applicable,,Green Tax Applicability(Contract),Green Tax "
        + "Applicability(Route),Entry Type in Delhi,Green Tax Charges,,Incidental Charge Field "
        + "1-Name,Charge Field 1-Description,Charge Field 1-Charge Amount,Incidental Charge Field "
        + "2-Name,Charge Field 2-Description,Charge Field 2-Charge Amount,Incidental Charge Field "
        + "3-Name,Charge Field 3-Description,Charge Field 3-Charge Amount,,Other Charge Field "
        + "1-Name,Charge Field 1-Description,Charge Field 1-Charge Amount,Other Charge Field "
        + "2-Name,Other Field 2-Description,Charge Field 2-Charge Amount,Other Charge Field "
        + "3-Name,Charge Field 3-Description,Charge Field 3-Charge Amount,Other Charge Field "
        + "4-Name,Charge Field 4-Description,Charge Field 4-Charge Amount,,Custom POD Reading "
        + "Field 1-Name,Custom POD Reading Field 1-Value,Custom POD Reading Field 2-Name,Custom "
        + "POD Reading Field 2-Value,Custom POD Reading Field 3-Name,Custom POD Reading Field "
        + "3-Value,Custom POD Reading Field 4-Name,Custom POD Reading Field 4-Value,Custom POD "
        + "Reading Field 5-Name,Custom POD Reading Field 5-Value,Custom POD Reading Field 6-Name,"
        + "Custom POD Reading Field 6-Value,,Custom Client Reading Field 1-Name,Custom Client "
        + "Reading Field 1-Value,Custom Client Reading Field 2-Name,Custom Client Reading Field "
        + "2-Value,Custom Client Reading Field 3-Name,Custom Client Reading Field 3-Value,Custom "
        + "Client Reading Field 4-Name,Custom Client Reading Field 4-Value,Custom Client Reading "
        + "Field 5-Name,Custom Client Reading Field 5-Value,Custom Client Reading Field 6-Name,"
        + "Custom Client Reading Field 6-Value,,Custom Document 1-Name,Custom Document 1-Status,"
        + "Custom Document 1-Uploaded At,Custom Document 2-Name,Custom Document 2-Status,Custom "
        + "Document 2-Uploaded At,Custom Document 3-Name,Custom Document 3-Status,Custom Document "
        + "3-Uploaded At,Custom Document 4-Name,Custom Document 4-Status,Custom Document 4-Uploaded"
        + " At,Custom Document 5-Name,Custom Document 5-Status,Custom Document 5-Uploaded At,"
        + "Custom Document 6-Name,Custom Document 6-Status,Custom Document 6-Uploaded At";
}
