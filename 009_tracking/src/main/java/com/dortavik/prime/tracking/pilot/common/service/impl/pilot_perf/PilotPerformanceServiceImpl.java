/*
 * Computes pilot performance ratings from per-day counters held in one Redis-backed map per
 * employee, which is fetched through PilotPerformanceRedisRepository.
 * computeRatingBasedOnParameter walks a date range one day at a time, sums the values stored under
 * each parameter-and-day key, and maps the ratio of the totals to a 0 to 5 rating through a
 * threshold array; -1 marks a rating with no data. computeOverAllTabData builds that per-parameter
 * breakdown for one of three parameter groups, and computeOverallRating averages a group while
 * skipping -1 entries. getOverallRatings combines the three groups for one pilot, and
 * getDashBoardRating does the same for a list of users, then averages, sorts, filters and pages
 * the result.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.pilot_perf;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.ParameterNames;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.DashboardRatingsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.DashboardRatingsDtoImaandariComparator;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.DashboardRatingsDtoJawaabdariComparator;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.DashboardRatingsDtoJimmedariComparator;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.DashboardRatingsDtoOverallComparator;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.OverallDashboardRatingsDto;
import com.dortavik.prime.tracking.pilot.common.repository.redis.PilotPerformanceRedisRepository;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.pilot_perf.PilotPerformanceService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotPerformanceServiceImpl implements PilotPerformanceService {

    private static final Logger log = LoggerFactory.getLogger(PilotPerformanceServiceImpl.class);

    /**
     * Used only by getPilotRatingDetails, which hands the detailed breakdown to a per-parameter
     * computer chosen by name.
     */
    @Autowired
    RatingsComputerServiceFactory ratingsComputerServiceFactory;

    /**
     * Source of each employee's counter map; every rating path reads through it once per call.
     */
    @Autowired
    PilotPerformanceRedisRepository pilotPerformanceRedisRepository;

    @Autowired
    UserService userService;

    @Override
    public JsonObject getJimmedariRatings(final String employeeCode, final Long fromDate, final Long toDate) {
        return computeOverAllTabData(employeeCode, fromDate, toDate, ParameterNames.JIMMEDARI_PARAMETERS);
    }

    @Override
    public JsonObject getJawaabdariRatings(final String employeeCode, final Long fromDate, final Long toDate) {
        return computeOverAllTabData(employeeCode, fromDate, toDate, ParameterNames.JAWAABDARI_PARAMETERS);
    }

    @Override
    public JsonObject getImaandariRatings(final String employeeCode, final Long fromDate, final Long toDate) {
        return computeOverAllTabData(employeeCode, fromDate, toDate, ParameterNames.IMAANDARI_PARAMETERS);
    }

    /**
     * Each group rating is the plain average of that group's non-negative parameter ratings, and
     * "overall" averages only the groups that are not -1. For example, group ratings 4, -1 and 3
     * give an overall of (4 + 3) / 2 = 3.5. If all three groups are -1, overall is -1. Values here
     * are not passed through DECIMAL_FORMAT, unlike the dashboard.
     */
    @Override
    public JsonObject getOverallRatings(final String employeeCode, final Long fromDate, final Long toDate) {
        JsonObject overallRatings = new JsonObject();

        JsonObject jimmedariRatings = getJimmedariRatings(employeeCode, fromDate, toDate);
        JsonObject jawaabdariRatings = getJawaabdariRatings(employeeCode, fromDate, toDate);
        JsonObject imaandariRatings = getImaandariRatings(employeeCode, fromDate, toDate);

        // The array keeps the three group results so the loop below can average them without
        // repeating the -1 check per group.
        double[] ratings = new double[3];

        ratings[0] = computeOverallRating(ParameterNames.JIMMEDARI_PARAMETERS ,jimmedariRatings);
        overallRatings.addProperty("jimmedari",ratings[0]);
        ratings[1] = computeOverallRating(ParameterNames.JAWAABDARI_PARAMETERS,jawaabdariRatings);
        overallRatings.addProperty("jawaabdari",ratings[1]);
        ratings[2] = computeOverallRating(ParameterNames.IMAANDARI_PARAMETERS,imaandariRatings);
        overallRatings.addProperty("imaandari",ratings[2]);

        int count = 0;
        double cumulativeRating = 0.0;
        for (double rating : ratings) {
         if (rating != -1.0) {
            count++;
            cumulativeRating += rating ;
         }
        }

        if ( count != 0) {
            overallRatings.addProperty("overall", cumulativeRating/ count);
        } else {
            overallRatings.addProperty("overall", -1.0);
        }

        return overallRatings;
    }

    /**
     * A null homePs selects every role-2 user; otherwise only role-2 users at that home PS are
     * rated. Each user costs three full computeOverAllTabData passes, and each pass reads that
     * user's Redis map once.
     */
    @Override
    public OverallDashboardRatingsDto getDashBoardRating(String empCode, String homePs,
        int pageNumber, Long fromDate, Long toDate, String orderByField, Boolean ascending) {

        List<User> users = null;
        if (homePs == null) {
            users = userService.findByRole(2);
        } else {
            users = userService.findByRoleAndHomePs(2, homePs);
        }

        double jimmedari = 0.0, jawaabdari = 0.0, imaandari = 0.0, overallRating = 0.0;
        double cumulativeJimmedari = 0.0, cumulativeJawaabdari = 0.0, cumulativeImaandari = 0.0, cumulativeOverallRating = 0.0;
        int startingIndex, endingIndex;

        List<DashboardRatingsDto> dashboardRatingsDtos = new ArrayList<>();

        // Each user becomes one row holding identity fields plus four rounded ratings, wrapped in
        // a DashboardRatingsDto that the comparators and the empCode filter read.
        for (User currentUser : users ) {
            JsonObject dashboardRatings = new JsonObject();
            dashboardRatings.add("homePs", new JsonPrimitive(currentUser.getCurrentLocation()));
            dashboardRatings.add("empCode", new JsonPrimitive(currentUser.getEmpCode()));
            dashboardRatings.add("pilotId", new JsonPrimitive(currentUser.getId()));
            // A missing first or last name becomes an empty string, so a user with neither gets
            // the name " ".
            String name = ((currentUser.getFirstName() == null) ? "" : currentUser.getFirstName()) + " " +
                ((currentUser.getLastName() == null) ? "" : currentUser.getLastName());
            dashboardRatings.add("pilotName", new JsonPrimitive(name));

            JsonObject jimmedariRatings = getJimmedariRatings(currentUser.getEmpCode(), fromDate, toDate);
            JsonObject jawaabdariRatings = getJawaabdariRatings(currentUser.getEmpCode(), fromDate, toDate);
            JsonObject imaandariRatings = getImaandariRatings(currentUser.getEmpCode(), fromDate, toDate);

            double[] ratings = new double[3];

            ratings[0] = computeOverallRating(ParameterNames.JIMMEDARI_PARAMETERS, jimmedariRatings);
            dashboardRatings.addProperty("jimmedari",
                Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(ratings[0])));
            // A group with no data (-1) adds 0 to the running total but the user is still counted
            // in the divisor below, so users without data pull the dashboard average down.
            cumulativeJimmedari += (ratings[0] == -1.0) ? 0.0 : ratings[0];

            ratings[1] = computeOverallRating(ParameterNames.JAWAABDARI_PARAMETERS, jawaabdariRatings);
            dashboardRatings.addProperty("jawaabdari",
                Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(ratings[1])));
            cumulativeJawaabdari += (ratings[1] == -1.0) ? 0.0 : ratings[1];

            ratings[2] = computeOverallRating(ParameterNames.IMAANDARI_PARAMETERS,imaandariRatings);
            dashboardRatings.addProperty("imaandari",
                Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(ratings[2])));
            cumulativeImaandari += (ratings[2] == -1.0) ? 0.0 : ratings[2];

            int count = 0;
            double cumulativeRating = 0.0;
            for (double rating : ratings) {
                if (rating != -1.0) {
                    count++;
                    cumulativeRating += rating;
                }
            }

            if ( count != 0) {
                dashboardRatings.addProperty("overall",
                    Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(cumulativeRating / count)));
            } else {
                dashboardRatings.addProperty("overall", -1.0);
            }

            // The same per-user overall value that is shown, before rounding, feeds the
            // dashboard-wide overall average; a user with no group data adds 0.
            cumulativeOverallRating += (count == 0) ? 0.0 : ((cumulativeRating/count));

            dashboardRatingsDtos.add(new DashboardRatingsDto(dashboardRatings));
        }

        // Dividing by at least 1 keeps an empty user list from dividing by zero, so every
        // dashboard average is 0.0 in that case.
        int userCount = Integer.max(1, users.size());
        imaandari = Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(cumulativeImaandari/userCount));
        jimmedari = Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(cumulativeJimmedari/userCount));
        jawaabdari = Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(cumulativeJawaabdari/userCount));
        overallRating = Double.parseDouble(ParameterNames.DECIMAL_FORMAT.format(cumulativeOverallRating/userCount));

        // Any unrecognised orderByField falls back to the jimmedari comparator. orderByField and
        // ascending must not be null, because switching on a null string and unboxing a null
        // Boolean both throw NullPointerException.
        Comparator<DashboardRatingsDto> dashboardRatingsComparator = null;
        switch (orderByField) {
            case "jimmedari":
                dashboardRatingsComparator = new DashboardRatingsDtoJimmedariComparator();
                break;
            case "jawaabdari":
                dashboardRatingsComparator = new DashboardRatingsDtoJawaabdariComparator();
                break;
            case "imaandari":
                dashboardRatingsComparator = new DashboardRatingsDtoImaandariComparator();
                break;
            case "overall":
                dashboardRatingsComparator = new DashboardRatingsDtoOverallComparator();
                break;
            default: dashboardRatingsComparator = new DashboardRatingsDtoJimmedariComparator();
        }

        // Descending order reuses the same comparator through reversed(), so each comparator only
        // has to define ascending order.
        if (ascending)
            dashboardRatingsDtos.sort(dashboardRatingsComparator);
        else
            dashboardRatingsDtos.sort(dashboardRatingsComparator.reversed());

        // The employee code filter runs over the whole sorted list, before the page is cut out, so
        // the pages and their count follow the filtered list.
        if ( StringUtils.isNotBlank(empCode) ) {
            // Matching is a substring test, so "12" keeps every row whose employee code contains
            // "12" anywhere.
            dashboardRatingsDtos.removeIf(s -> !s.getEmpCode().contains(empCode));
        }

        // Pages hold 50 rows. For example, 120 rows give ceil(120 / 50) = 3 pages.
        int totalPageCount = (int)Math.ceil(new Double(dashboardRatingsDtos.size()) / new Double(50.0d));

        // pageNumber is 1-based. With 120 rows, page 3 gives start 100 and end min(120, 150) =
        // 120. Page 4 gives start 150 and end 120, so start is clamped to 120 and the page is
        // empty. Page 0 gives start -50 and end 0, so start is clamped to 0 and the page is also
        // empty. The clamping keeps subList from throwing.
        startingIndex = (pageNumber - 1)*50;
        endingIndex = Integer.max(0, Integer.min(dashboardRatingsDtos.size(), startingIndex + 50));
        startingIndex = Integer.max(0, Integer.min(startingIndex, endingIndex));

        // subList returns a view backed by the sorted list, not a copy.
        dashboardRatingsDtos = dashboardRatingsDtos.subList(startingIndex,endingIndex);

        return new OverallDashboardRatingsDto(dashboardRatingsDtos,jimmedari,jawaabdari,imaandari,
            overallRating,totalPageCount,pageNumber);


    }

    /**
     * Reads each parameter's "rating" back from the object built by computeOverAllTabData, so
     * every name in parameterGroup must be present there. Entries of -1 are left out of both the
     * sum and the count. For example, ratings 3, -1 and 5 average to 4, and a group whose ratings
     * are all -1 returns -1.
     */
    private double computeOverallRating(String[] parameterGroup, JsonObject singleOverallParameterRatings) {
        double cumulativeSingleParameterRating = 0.0;
        int parameterCount = 0;
        for (String singleParameter : parameterGroup) {
            double singleParameterRating = singleOverallParameterRatings.get(singleParameter).getAsJsonObject().
                get("rating").getAsDouble();
            if (singleParameterRating != -1.0) {
                cumulativeSingleParameterRating += singleParameterRating;
                parameterCount++;
            }
        }

        if (parameterCount == 0)
            return -1.0;
        else
            return cumulativeSingleParameterRating/parameterCount;
    }

    /**
     * Builds one JSON object per parameter name in the group, each holding numerator, denominator
     * and rating, keyed by the parameter name. The employee map is fetched once here and shared by
     * every parameter, so one Redis read serves the whole group.
     */
    private JsonObject computeOverAllTabData(String empCode,
                                             Long fromDate, Long toDate,
                                             String[] parameterList) {
        JsonObject response = new JsonObject();
        Map pilotRatingsNumDenMap = pilotPerformanceRedisRepository.fetchEmployeeMap(empCode);

        for (String parameterName : parameterList) {
            JsonObject singleParameterResponse = new JsonObject();
            int rating = 0;
            // "overspeeding" has no counters of its own; it merges the "overspeeding_22" and
            // "overspeeding_32" results.
            if (parameterName.equals("overspeeding")) {
                JsonObject rating1 = computeRatingBasedOnParameter(
                    "overspeeding_22", empCode, fromDate, toDate, pilotRatingsNumDenMap);
                JsonObject rating2 = computeRatingBasedOnParameter(
                    "overspeeding_32", empCode, fromDate, toDate, pilotRatingsNumDenMap);

                // If one half has no data (-1), the other half's rating is used alone, so the
                // merged rating is -1 only when both halves are -1. Otherwise the two ratings are
                // averaged and rounded up; for example, 3 and 4 give ceil(3.5) = 4.
                if (rating1.get("rating").getAsInt() == -1) {
                    rating = rating2.get("rating").getAsInt();
                } else if ((rating2.get("rating").getAsInt() == -1)) {
                    rating = rating1.get("rating").getAsInt();
                } else {
                    Double ratingTemp = Math.ceil(
                        (rating1.get("rating").getAsInt() + rating2.get("rating").getAsInt())/2.0);
                    rating = ratingTemp.intValue();
                }

                // The numerators of the two halves are added, while the denominator is taken from
                // the "overspeeding_22" half only.
                singleParameterResponse.addProperty("numerator", ParameterNames.DECIMAL_FORMAT.format(
                    rating1.get("numerator").getAsDouble() + rating2.get("numerator").getAsDouble()));
                singleParameterResponse.addProperty("denominator", ParameterNames.DECIMAL_FORMAT.format(
                    rating1.get("denominator").getAsDouble()));
                singleParameterResponse.addProperty("rating", ParameterNames.DECIMAL_FORMAT.format(rating));
            } else {
                singleParameterResponse = computeRatingBasedOnParameter(
                    parameterName, empCode, fromDate, toDate, pilotRatingsNumDenMap);
            }

            response.add(parameterName, singleParameterResponse);
        }

        return response;
    }


    /**
     * Rates utilisation by comparing distance covered with a target distance. The suffixes "1" to
     * "4" on the parameter name select daily trip counts of two kinds (cwh and pitstop), distance,
     * and a joining-date timestamp. Absent days count as 0.
     */
    private JsonObject calculatePilotUtilizationDto(String parameterName, String empCode, DateTime fromDate, Long toDate) {
        JsonObject response = new JsonObject();
        DateTime currentDate = new DateTime(fromDate);
        double countCwhTrips = 0.0, countPitstopTrips = 0.0, distance = 0.0, ratio = 0.0, noOfDays = 0.0;
        DateTime pilotDoj = null;
        Map pilotRatingsNumDenMap = pilotPerformanceRedisRepository.fetchEmployeeMap(empCode);
        // The loop runs while the current day is before toDate, so toDate itself is excluded and
        // noOfDays counts the days in [fromDate, toDate).
        while (currentDate.isBefore(toDate)) {
            noOfDays += 1.0;
            String cwhTripParamRating = fetchEmployeesParameterRatingForThatDateUtil(parameterName + "1", empCode, currentDate, pilotRatingsNumDenMap);
            countCwhTrips += Double.parseDouble((cwhTripParamRating == null ? "0.0" : cwhTripParamRating));
            String psTripRating = fetchEmployeesParameterRatingForThatDateUtil(parameterName + "2", empCode, currentDate, pilotRatingsNumDenMap);
            countPitstopTrips += Double.parseDouble((psTripRating == null ? "0.0" : psTripRating));
            String distanceRating = fetchEmployeesParameterRatingForThatDateUtil(parameterName + "3", empCode, currentDate, pilotRatingsNumDenMap);
            // Each day overwrites pilotDoj, so only the joining date found on the last day of the
            // range is used. It is null when the repository has no value for that day.
            pilotDoj = pilotPerformanceRedisRepository.fetchParameterRating(parameterName + "4", empCode, currentDate.getMillis()) == null ? null : (new DateTime(Long.parseLong(fetchEmployeesParameterRatingForThatDateUtil( parameterName + "4", empCode, currentDate, pilotRatingsNumDenMap))).toDateTime(ChronosConstants.IST));
            distance += Double.parseDouble((distanceRating == null ? "0.0" : distanceRating));
            currentDate = currentDate.plusDays(1);
        }
        // A pilot who joined inside the range is given a target only for the days from joining to
        // toDate, not for the whole range.
        if (pilotDoj != null && pilotDoj.isAfter(fromDate))
        {
            noOfDays = Days.daysBetween(pilotDoj, new DateTime(toDate)).getDays();
        }

        double pilotUtilizationDenom = countCwhTrips + countPitstopTrips;
        // The target weights each cwh trip at 5.0 and each pitstop trip at 10.5, averages them per
        // trip, scales by 1000 and prorates by noOfDays / 30. For example, 10 trips of each kind
        // over 30 days give (50 + 105) * 1000 * 1 / 20 = 7750, so 6200 of distance gives a ratio
        // of 0.8.
        double targetKms = (5.0 * countCwhTrips + 10.5 * countPitstopTrips) * 1000 * (noOfDays / 30.0) / (countCwhTrips + countPitstopTrips);
        response.addProperty("numerator", ParameterNames.DECIMAL_FORMAT.format(distance));
        // With no trips there is no target, so the rating is -1 and the denominator is 0; the
        // numerator still reports the distance.
        if(pilotUtilizationDenom != 0.0 && targetKms != 0.0) {
            response.addProperty("denominator", ParameterNames.DECIMAL_FORMAT.format(targetKms));
            ratio = distance / targetKms;
            double rating = mapRatioToRating(ratio, ParameterNames.RATINGS_MAPS.get(parameterName));
            response.addProperty("rating", ParameterNames.DECIMAL_FORMAT.format(rating));
            return response;
        }else
        {
            response.addProperty("rating", -1);
            response.addProperty("denominator", 0);
            return response;
        }
    }

    /**
     * Two-element arrays hold per-vehicle-type totals, used only for "mileage-adherence", with key
     * suffixes 1 and 2. They are zeroed first because boxed Double elements start as null.
     */
    private JsonObject computeRatingBasedOnParameter(String parameterName,
               String empCode, Long fromDate, Long toDate, Map pilotRatingsNumDenMap) {
        double parameterValue = 0.0;
        Double[] parameterValueByVehicleType = new Double[2]; // 2 implies number of vehicleTypes
        double parameterWeighingMetric = 0.0;
        int parameterActivityCount = 0;
        Double[] parameterWeighingMetricByVehicleType = new Double[2]; // 2 implies number of vehicleTypes
        for(int i = 0; i < 2; i++)
        {
            parameterWeighingMetricByVehicleType[i] = 0.0;
            parameterValueByVehicleType[i] = 0.0;
        }
        DateTime currentDate = new DateTime(fromDate);
        double ratio = 0.0;

        // "pilot-utilization" uses a different formula, so it is handed off before the generic
        // daily summing.
        if(parameterName.equals("pilot-utilization")) {
            return calculatePilotUtilizationDto(parameterName, empCode, currentDate, toDate);
        }

        // Each day in [fromDate, toDate) adds the parameter's value and its weighing metric from
        // the shared map; missing keys count as 0. The rating later uses the ratio of these two
        // totals, not an average of daily ratios.
        while (currentDate.isBefore(toDate)) {
            String[] paramValueByVehicleType = new String[2]; // 2 implies number of vehicleTypes
            String[] paramWeighingMetricRatingByVehicleType = new String[2];

            String paramValue = fetchEmployeesParameterRatingForThatDateUtil(parameterName, empCode, currentDate, pilotRatingsNumDenMap);
            parameterValue += Double.parseDouble((paramValue == null ? "0.0" : paramValue));
            String paramWeighingMetricRating = fetchEmployeesParameterRatingForThatDateUtil(parameterName + "weighing-metric", empCode, currentDate, pilotRatingsNumDenMap);
            parameterWeighingMetric += Double.parseDouble((paramWeighingMetricRating == null ? "0.0" : paramWeighingMetricRating));

            // For these three parameters, a daily activity count is also summed; it is only shown
            // as the denominator and does not affect the rating.
            if(parameterName.equals("idling") || parameterName.equals("volatility") || parameterName.equals("overspeeding_22"))
            {
                String paramActivityCount = fetchEmployeesParameterRatingForThatDateUtil(parameterName + "activity_count", empCode, currentDate, pilotRatingsNumDenMap);
                parameterActivityCount += Integer.parseInt(paramActivityCount == null ? "0" : paramActivityCount);
            }

            if(parameterName.equals("mileage-adherence"))
            {
                for(int i = 0; i < 2; i++)
                {
                    paramValueByVehicleType[i] = fetchEmployeesParameterRatingForThatDateUtil(parameterName + (i + 1), empCode, currentDate, pilotRatingsNumDenMap);
                    parameterValueByVehicleType[i] = parameterValueByVehicleType[i] + Double.parseDouble((paramValueByVehicleType[i] == null ? "0.0" : paramValueByVehicleType[i]));
                    paramWeighingMetricRatingByVehicleType[i] = fetchEmployeesParameterRatingForThatDateUtil(parameterName + (i + 1) + "weighing-metric", empCode, currentDate, pilotRatingsNumDenMap);
                    parameterWeighingMetricByVehicleType[i] = parameterWeighingMetricByVehicleType[i] + Double.parseDouble((paramWeighingMetricRatingByVehicleType[i] == null ? "0.0" : paramWeighingMetricRatingByVehicleType[i]));
                }
            }

            currentDate = currentDate.plusDays(1);
        }
        JsonObject response = new JsonObject();

        // For idling, the displayed numerator is the total divided by 60. For mileage-adherence,
        // it is the overall value-per-weighing-metric ratio, plus one ratio per vehicle type as
        // rating22 and rating32, each 0 when its metric total is 0.
        switch(parameterName)
        {
            case "idling":
                response.addProperty("numerator", ParameterNames.DECIMAL_FORMAT.format(parameterValue/60));
                break;
            case "mileage-adherence":
                response.addProperty("numerator", ParameterNames.DECIMAL_FORMAT.format((parameterWeighingMetric == 0.0) ? 0.0 : (parameterValue/parameterWeighingMetric)));
                response.addProperty("rating22", ParameterNames.DECIMAL_FORMAT.format((parameterWeighingMetricByVehicleType[0] == 0.0) ? 0.0 : (parameterValueByVehicleType[0]/parameterWeighingMetricByVehicleType[0])));
                response.addProperty("rating32", ParameterNames.DECIMAL_FORMAT.format((parameterWeighingMetricByVehicleType[1] == 0.0) ? 0.0 : (parameterValueByVehicleType[1]/parameterWeighingMetricByVehicleType[1])));
                break;
            default:
                response.addProperty("numerator", ParameterNames.DECIMAL_FORMAT.format(parameterValue));
                break;
        }

        if(parameterName.equals("volatility") || parameterName.equals("idling") || parameterName.equals("overspeeding_22"))
        {
            response.addProperty("denominator", ParameterNames.DECIMAL_FORMAT.format(parameterActivityCount));
        } else
        {
            response.addProperty("denominator", ParameterNames.DECIMAL_FORMAT.format(parameterWeighingMetric));
        }
        // A zero weighing-metric total means no data. The rating becomes -1 and the function
        // returns early, which also avoids dividing by zero.
        if (parameterWeighingMetric == 0.0) {
            response.addProperty("rating", -1);
            return response;
        }
        ratio = (parameterValue / parameterWeighingMetric);
        int rating = 0;
        // These parameters are lower-is-better, so their ratio is mapped through the inverse
        // bands: a small ratio gives a high rating.
        if(parameterName.equals("volatility")  || parameterName.equals("idling") || parameterName.equals("overspeeding_22") || parameterName.equals("overspeeding_32") || parameterName.equals("unscheduled-stoppages")) {
            rating = mapInverseRatioToRating(ratio, ParameterNames.RATINGS_MAPS.get(parameterName));
        } else{
            rating = mapRatioToRating(ratio, ParameterNames.RATINGS_MAPS.get(parameterName));
        }
        log.info("ratio {} and rating {} for parameter {}", ratio, rating, parameterName);
        response.addProperty("rating", ParameterNames.DECIMAL_FORMAT.format(rating));
        return response;
    }

    /**
     * Looks up one day's value using the repository's key for the parameter name and the day's
     * epoch milliseconds. It returns null when no entry exists, and callers treat null as 0.
     */
    String fetchEmployeesParameterRatingForThatDateUtil(String parameterName, String empCode, DateTime date, Map pilotRatingsNumDenMap) {
        return (String) pilotRatingsNumDenMap.get(PilotPerformanceRedisRepository.generateKey(parameterName,date.getMillis()));
    }

    /**
     * Returns the first band i, from 0 to 5, with map[i] <= ratio <= map[i+1], so map needs at
     * least 7 thresholds in ascending order. A ratio equal to a shared boundary such as map[2]
     * matches band 1 first. A ratio outside every band returns 0.
     */
    private int mapRatioToRating(final Double ratio, Double[] map) {
        int rating = 0;
        for (int i = 0; i < 6 ; i++) {
            if (ratio.compareTo(map[i]) >= 0 && ratio.compareTo(map[i+1]) <= 0) {
                rating = i;
                break;
            }
        }
        return rating;
    }

    /**
     * Scans only bands 0 to 4, so map needs at least 6 thresholds, and returns 5 - i. Band 0 gives
     * 5 and band 4 gives 1; a ratio outside every band returns 0.
     */
    private int mapInverseRatioToRating(final Double ratio, Double[] map) {
        int rating = 0;
        for (int i = 0; i < 5 ; i++) {
            if (ratio.compareTo(map[i]) >= 0 && ratio.compareTo(map[i+1]) <= 0) {
                rating = 5 - i;
                break;
            }
        }
        return rating;
    }

    /**
     * Sums the daily "pilot-utilization3" values, the same distance counter used by the
     * utilisation rating, over [fromDate, toDate) for any range the caller passes. Missing days
     * add 0.
     */
    @Override
    public Double getCurrentMonthDistanceUtil(String empCode, Long fromDate, Long toDate) {
        DateTime currentDate = new DateTime(fromDate);
        Double distanceUtil = 0.0;
        Map pilotRatingsNumDenMap = pilotPerformanceRedisRepository.fetchEmployeeMap(empCode);
        while (currentDate.isBefore(toDate)) {
            String distanceRating = fetchEmployeesParameterRatingForThatDateUtil("pilot-utilization" + "3", empCode, currentDate, pilotRatingsNumDenMap);
            distanceUtil = distanceUtil + Double.parseDouble((distanceRating == null ? "0.0" : distanceRating));
            currentDate = currentDate.plusDays(1);
        }
        return distanceUtil;
    }

    @Override
    public List<BaseRatingDetailsDto> getPilotRatingDetails(String empCode, String parameterName, Long fromDate, Long toDate) {
        return ratingsComputerServiceFactory.getRatingsComputerService(parameterName).computePilotRatingDetails(empCode,fromDate, toDate);
    }


}
