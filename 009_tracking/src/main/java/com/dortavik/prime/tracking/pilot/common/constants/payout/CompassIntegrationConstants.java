/*
 * Fixed values for the payout integration code: a default retry count, batch sizes and read
 * limits, the acknowledgement statuses and entity types a scheduled run works on, and the response
 * error codes that lead to a status update.
 */
package com.dortavik.prime.tracking.pilot.common.constants.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassAcknowledgementStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponseStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CompassIntegrationConstants {

    public static final Integer DEFAULT_RETRIES_LEFT_VALUE = 5;
    public static final String ENTITY_ROW_CODE_EXTRA_INCENTIVE_PREFIX = "EIB_";
    /**
     * Arrays.asList gives a fixed-size list, so adding or removing statuses throws at runtime.
     */
    public static final List<CompassAcknowledgementStatus> STATUS_LIST_TO_CONSIDER = Arrays.asList(
            CompassAcknowledgementStatus.CREATED, CompassAcknowledgementStatus.FAILED);
    /**
     * Holds one code, the gateway-timeout error code of PrimeResponseStatus, read when the class
     * loads; the list cannot be changed.
     */
    public static final List<Integer> ERROR_CODES_FOR_STATUS_UPDATE =
            Collections.singletonList(PrimeResponseStatus.MICROSERVICE_SERVER_GATEWAY_TIMEOUT.getErrorCode());
    public static final int SEND_DATA_BATCH_SIZE = 500;
    public static final int STATUS_CHECK_BATCH_SIZE = 500;
    public static final int DB_READ_ITERATIONS_LIMIT = 100;
    public static final int MAX_LIMIT_FOR_PUSH_BY_IDS = 10000;
    public static final List<CompassEntityType> ENTITY_LIST_FOR_SCHEDULER_RUN = Arrays.asList(
            CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE,
            CompassEntityType.PILOT_BONUS_PAYOUT_EXPENSE,
            CompassEntityType.PILOT_TEMP_PAYOUT_EXPENSE);
}
