/*
 * Computes scorecard metric values, bar and line charts, and weighted overall scores for single
 * users and for hubs. Each metric's work goes to the model service that the factory returns for
 * that metric, and the utility service turns raw values into performance bands. updateRanks is a
 * batch job: it computes every hub's metric values once, scores each role-12 user and each hub,
 * ranks them separately for MPS and TPS locations, and writes ranks and top-five lists to
 * Elasticsearch. getRankDtoForUser and getTrendingScores read documents back from the "scorecard"
 * and "scorecard_trending" indices. Every weighted score adds a metric's full weightage for a HIGH
 * band, half for MEDIUM, and nothing for LOW.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.MetricsSourceTypeConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.PitstopClassificationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.MetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseOverallScoresDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.RankDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.TrendingScoresDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.MetricName;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PerformanceBand;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.ElasticSearchDataDumpService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardAbstractModelService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardServiceFactory;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class PseScorecardMetricsServiceImpl implements PseScorecardMetricsService {

  private static final Logger log = LoggerFactory.getLogger(PseScorecardMetricsServiceImpl.class);

  @Autowired PseScorecardServiceFactory serviceFactory;

  @Autowired PseScorecardUtilityService utilityService;

  @Autowired HubService hubService;

  @Qualifier("restTemplate_with_10s_timeout")
  @Autowired
  RestTemplate restTemplate;

  @Autowired ElasticSearchDataDumpService elasticSearchDataDumpService;

  @Autowired RestHighLevelClient elasticSearchClient;

  @Autowired UserService userService;

  /**
   * Used as a raw prefix before "users-under", so the configured value must end with a path
   * separator.
   */
  @Value("${user.management.base.url}")
  private String userManagementBaseUrl;

  @Override
  public MetricsDto getMetricsValueForPse(
      String hubCode, Long userId, Long startTime, Long endTime, MetricName metricName) {
    PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
    Pair<Double, String> pseScore = null;
    // Only a positive id selects the user's own value; zero or a negative id gives a hub-only
    // result with pseScore left null. The id is unboxed here, so it must not be null.
    if (userId > 0) {
      pseScore = modelService.getValueForPse(userId, startTime, endTime, hubCode, null);
    }
    Pair<Double, String> hubScore =
        modelService.getValueForHub(hubCode, startTime, endTime, userId, null);
    MetricsDto metricsDto =
        new MetricsDto(metricName, pseScore == null ? null : pseScore.getKey(), hubScore.getKey());
    metricsDto.setPseScoreDisplay(pseScore == null ? null : pseScore.getValue());
    metricsDto.setHubScoreDisplay(hubScore.getValue());
    metricsDto.setDisplayName(modelService.getDisplayName());
    metricsDto.setWeightage(
        utilityService.getWeightageDisplay(modelService.getWeightageValue(hubCode)));
    metricsDto.setWeightageText(modelService.getWeightageText());
    List<Double> performanceCategories = modelService.getPerformanceCategories();
    metricsDto.setCategoriesForPerformance(
        modelService.formatPerformanceCategories(performanceCategories));
    // The headline band follows the user's score when a user is given and the hub score otherwise,
    // while hubPerformance below always uses the hub score.
    if (userId > 0)
      metricsDto.setPerformanceBand(
          utilityService.getPerformanceBand(
              pseScore == null ? null : pseScore.getKey(), performanceCategories));
    else
      metricsDto.setPerformanceBand(
          utilityService.getPerformanceBand(hubScore.getKey(), performanceCategories));
    metricsDto.setHubPerformance(
        utilityService.getPerformanceBand(hubScore.getKey(), performanceCategories));
    metricsDto.setExceptions(modelService.getExceptions());
    return metricsDto;
  }

  @Override
  public ChartDto getChartDtoForKPI(
      String hubCode, Long userId, Long startTime, Long endTime, MetricName metricName) {
    PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
    ChartDto output;
    if (userId > 0) {
      output = modelService.getBarChartData(userId, startTime, endTime, hubCode, null);
    } else {
      output = modelService.getBarChartData(hubCode, startTime, endTime);
    }
    // Callers get null, not an empty chart, when the model returns nothing or returns no labels.
    if (output == null || CollectionUtils.isEmpty(output.getLabels())) return null;
    return output;
  }

  @Override
  public ChartDto getLineChartDataForKPI(String hubCode, Long userId, MetricName metricName) {
    PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
    // Builds four consecutive week buckets ending tomorrow at local midnight. Joda numbers days
    // Monday=1 to Sunday=7, so on a Wednesday weekFourEndTime is Thursday 00:00 and
    // weekFourStartTime is 3 days earlier, Monday 00:00. Week four therefore runs from this Monday
    // through the end of today, and the three earlier buckets are full Monday-to-Monday weeks.
    DateTime referenceTime = DateTime.now();
    int currentWeek = referenceTime.getDayOfWeek();
    int currentDayMillis = referenceTime.getMillisOfDay();
    Long millisInCurrentWeek = currentWeek * 24 * 60 * 60 * 1000L;
    Long weekFourEndTime = referenceTime.getMillis() - currentDayMillis + (24 * 60 * 60 * 1000L);
    Long weekFourStartTime = weekFourEndTime - millisInCurrentWeek;
    Long weekThreeStartTime = weekFourStartTime - 7 * 24 * 60 * 60 * 1000L;
    Long weekTwoStartTime = weekThreeStartTime - 7 * 24 * 60 * 60 * 1000L;
    Long weekOneStartTime = weekTwoStartTime - 7 * 24 * 60 * 60 * 1000L;
    List<Long> startTimes =
        Arrays.asList(
            weekOneStartTime, weekTwoStartTime, weekThreeStartTime, weekFourStartTime);
    // Each bucket ends where the next one starts, so the buckets neither overlap nor leave gaps.
    List<Long> endTimes =
        Arrays.asList(weekTwoStartTime, weekThreeStartTime, weekFourStartTime, weekFourEndTime);
    List<String> labels = new ArrayList<>();
    List<Long> data = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Long startTime = startTimes.get(i);
      Long endTime = endTimes.get(i);
      SimpleDateFormat month_date = new SimpleDateFormat("MMM d", Locale.ENGLISH);
      // The second date in the label is the exclusive end, so it shows the day after the bucket's
      // last day, for example the next Monday.
      String label = month_date.format(startTime) + "\n" + month_date.format(endTime);
      labels.add(label);
      Pair<Double, String> value = null;
      // Here any non-zero id selects the user's value, which differs from the positive-id test in
      // the other methods.
      if (userId != 0)
        value = modelService.getValueForPse(userId, startTime, endTime, hubCode, null);
      else value = modelService.getValueForHub(hubCode, startTime, endTime, userId, null);
      // Values are rounded to whole numbers. A null pair keeps its slot as a null data point, so
      // data always stays aligned with the four labels.
      data.add(value == null ? null : Math.round(value.getKey()));
    }
    if (CollectionUtils.isEmpty(labels)) return null;
    return new ChartDto(labels, data, null, null);
  }

  /**
   * Sums the weighted band contributions of every metric for one user. Metrics listed in
   * pseMetrics are computed for the user; all others come from the hub values precomputed for the
   * user's current location. For example, weightages 20 (HIGH), 30 (MEDIUM) and 50 (LOW) give 20 +
   * 15 + 0 = 35.
   */
  private Double getScoreForPseAndHub(
      User user, Long startTime, Long endTime, Map<String, Map<MetricName, Double>> hubToScoreMap) {
    Double score = 0.0;
    for (MetricName metricName : MetricName.values()) {
      PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
      Pair<Double, String> value;
      if (MetricsSourceTypeConstants.pseMetrics.contains(metricName))
        value =
            modelService.getValueForPse(
                user.getId(), startTime, endTime, user.getCurrentLocation(), null);
      else {
        // If the user's location is not a key in the precomputed map, the chained get throws and
        // the hub value is queried directly instead.
        try {
          value = new Pair<>(hubToScoreMap.get(user.getCurrentLocation()).get(metricName), "");
        } catch (Exception e) {
          value =
              modelService.getValueForHub(user.getCurrentLocation(), startTime, endTime, user.getId(), null);
        }
      }
      List<Double> categories = modelService.getPerformanceCategories();
      PerformanceBand performanceBand =
          utilityService.getPerformanceBand(value.getKey(), categories);
      Double weightage = modelService.getWeightageValue(user.getCurrentLocation());
      if (performanceBand.equals(PerformanceBand.MEDIUM)) {
        score += weightage / 2;
      } else if (performanceBand.equals(PerformanceBand.HIGH)) {
        score += weightage;
      }
    }
    return score;
  }

  /**
   * Collects one hub value per metric with no user id. updateRanks uses these results so each hub
   * is queried once rather than once per user.
   */
  private Map<MetricName, Double> getScoreForHub(String hubCode, Long startTime, Long endTime) {
    Map<MetricName, Double> scoreMap = new HashMap<>();
    for (MetricName metricName : MetricName.values()) {
      PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
      Pair<Double, String> value =
          modelService.getValueForHub(hubCode, startTime, endTime, null, null);
      scoreMap.put(metricName, value.getKey());
    }
    return scoreMap;
  }

  @Override
  public void updateRanks(DateTime referenceTime) {
    // toMap throws IllegalStateException if two users share an id, which aborts the whole run.
    List<User> pse = userService.findByRole(12);
    Map<Long, User> userMap = pse.stream().collect(Collectors.toMap(User::getId, x -> x));
    List<Hub> hubs = hubService.getAllActiveRealHubs();
    List<Pair<Long, Double>> userIdScorePair = new ArrayList<>();
    // Scores the seven days that run from eight days before referenceTime to one day before it.
    Long startTime = referenceTime.getMillis() - 8 * 24 * 60 * 60 * 1000L;
    Long endTime = referenceTime.getMillis() - (1 * 24 * 60 * 60 * 1000L);
    int count = 0;
    Map<String, Map<MetricName, Double>> hubToScoreMap = new HashMap<>();
    // Hub values are filled before the user loop because getScoreForPseAndHub reads them for every
    // user located at that hub.
    for (Hub hub : hubs) {
      hubToScoreMap.put(hub.getCode(), getScoreForHub(hub.getCode(), startTime, endTime));
    }
    for (User user : pse) {
      count++;
      log.info("Processing user {}, {}", user.getId(), count);
      userIdScorePair.add(
          new Pair<>(user.getId(), getScoreForPseAndHub(user, startTime, endTime, hubToScoreMap)));
    }
    // Sorts ascending, and the loop below walks from the end, so users are visited from highest
    // score to lowest.
    userIdScorePair.sort(Comparator.comparing(Pair::getValue));
    List<RankDto> rankDtos = new ArrayList<>();
    List<User> topPerformingUsersMps = new ArrayList<>();
    List<User> topPerformingUsersTps = new ArrayList<>();
    int mpsRank = 1;
    int tpsRank = 1;
    for (int i = userIdScorePair.size() - 1; i >= 0; i--) {
      Pair<Long, Double> pair = userIdScorePair.get(i);
      // Only locations mapped to MPS go to the MPS ranking; every other location, including one
      // missing from the map, is ranked as TPS. Each type has its own rank counter starting at 1.
      if (PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(
                  userMap.get(pair.getKey()).getCurrentLocation())
              != null
          && PitstopClassificationConstants.PITSTOP_TYPE_MAP
              .get(userMap.get(pair.getKey()).getCurrentLocation())
              .equals(PitstopType.MPS)) {
        // The first five users of each type become that type's top performers; all users still get
        // a RankDto.
        if (mpsRank <= 5) topPerformingUsersMps.add(userMap.get(pair.getKey()));
        rankDtos.add(new RankDto(pair.getKey(), pair.getValue(), mpsRank, PitstopType.MPS));
        mpsRank++;
      } else {
        if (tpsRank <= 5) topPerformingUsersTps.add(userMap.get(pair.getKey()));
        rankDtos.add(new RankDto(pair.getKey(), pair.getValue(), tpsRank, PitstopType.TPS));
        tpsRank++;
      }
    }
    // Ranks are written before the trending documents, so a failure later in this method does not
    // undo them.
    elasticSearchDataDumpService.sendToElasticSearch(rankDtos);
    List<Pair<String, String>> topPerformersMps =
        topPerformingUsersMps
            .stream()
            .map(x -> new Pair<>(x.getFirstName(), x.getCurrentLocation()))
            .collect(Collectors.toList());
    List<Pair<String, String>> topPerformersTps =
        topPerformingUsersTps
            .stream()
            .map(x -> new Pair<>(x.getFirstName(), x.getCurrentLocation()))
            .collect(Collectors.toList());
    List<Pair<String, Double>> hubCodeToScoreMapList = new ArrayList<>();
    // Scores each hub with the same weighting rule, using the hub's own code for weightage. Every
    // active hub was put into hubToScoreMap above, so the fallback query runs only if a lookup
    // throws.
    for (Hub hub : hubs) {
      Double score = 0.0;
      for (MetricName metricName : MetricName.values()) {
        PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
        Pair<Double, String> value;
        try {
          value = new Pair<>(hubToScoreMap.get(hub.getCode()).get(metricName), "");
        } catch (Exception e) {
          value = modelService.getValueForHub(hub.getCode(), startTime, endTime, null, null);
        }
        List<Double> categories = modelService.getPerformanceCategories();
        PerformanceBand performanceBand =
            utilityService.getPerformanceBand(value.getKey(), categories);
        Double weightage = modelService.getWeightageValue(hub.getCode());
        if (performanceBand.equals(PerformanceBand.MEDIUM)) {
          score += weightage / 2;
        } else if (performanceBand.equals(PerformanceBand.HIGH)) {
          score += weightage;
        }
      }
      hubCodeToScoreMapList.add(new Pair<>(hub.getCode(), score));
    }
    hubCodeToScoreMapList.sort(Comparator.comparing(Pair::getValue));
    List<String> performingPitstopsMps = new ArrayList<>();
    List<String> performingPitstopsTps = new ArrayList<>();
    mpsRank = 1;
    tpsRank = 1;
    // Walks hubs from highest to lowest score and keeps the top five hub codes per pitstop type,
    // using the same MPS/TPS split as for users.
    for (int i = hubCodeToScoreMapList.size() - 1; i >= 0; i--) {
      Pair<String, Double> pair = hubCodeToScoreMapList.get(i);
      if (PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(pair.getKey()) != null
          && PitstopClassificationConstants.PITSTOP_TYPE_MAP
              .get(pair.getKey())
              .equals(PitstopType.MPS)) {
        if (mpsRank <= 5) performingPitstopsMps.add(pair.getKey());
        mpsRank++;
      } else {
        if (tpsRank <= 5) performingPitstopsTps.add(pair.getKey());
        tpsRank++;
      }
    }
    // Writes one trending document per pitstop type, each pairing that type's top users with its
    // top hubs.
    elasticSearchDataDumpService.sendToElasticSearch(
        new TrendingScoresDto(topPerformersMps, performingPitstopsMps), PitstopType.MPS);
    elasticSearchDataDumpService.sendToElasticSearch(
        new TrendingScoresDto(topPerformersTps, performingPitstopsTps), PitstopType.TPS);
  }

  @Override
  public List<Object> getJsonDataForQuery(
      int size, Long startTime, Long endTime, String hubCode, MetricName metricName, Long userId) {
    PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
    return modelService.getJsonDataForPseQuery(size, startTime, endTime, hubCode, userId, null);
  }

  /**
   * The document id is the user id. The numeric fields are cast to Integer and Double, so a stored
   * value of another type fails the cast. Any failure, including a missing document whose source
   * is null, is logged and returned as null.
   */
  @Override
  public RankDto getRankDtoForUser(Long userId) {
    try {
      GetResponse response =
          elasticSearchClient.get(
              new GetRequest("scorecard", "rank", userId.toString()), new Header[0]);
      return new RankDto(
          Long.valueOf((Integer) response.getSource().get("userId")),
          (Double) response.getSource().get("percentage"),
          (Integer) response.getSource().get("rank"),
          PitstopType.valueOf((String) response.getSource().get("pitstopType")));
    } catch (Exception e) {
      log.info("Error while retrieve rank data for user - user not found");
      return null;
    }
  }

  @Override
  public TrendingScoresDto getTrendingScores(String hubCode) {
    try {
      PitstopType pitstopType;
      // Hubs that are absent from the classification map or not MPS read the TPS document.
      if (PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode) != null
          && PitstopClassificationConstants.PITSTOP_TYPE_MAP.get(hubCode).equals(PitstopType.MPS))
        pitstopType = PitstopType.MPS;
      else pitstopType = PitstopType.TPS;
      GetResponse response =
          elasticSearchClient.get(
              new GetRequest("scorecard_trending", "week", pitstopType.name().toLowerCase()),
              new Header[0]);
      Map<String, Object> responseAsMap = response.getSourceAsMap();
      List<Object> pitstops = (List<Object>) responseAsMap.get("topPerformingPitstops");
      List<Object> pse = (List<Object>) responseAsMap.get("topPerformers");
      List<String> topPerformingPitstops = new ArrayList<>();
      for (Object o : pitstops) {
        topPerformingPitstops.add(o.toString());
      }
      List<Pair<String, String>> topPerformers = new ArrayList<>();
      for (Object o : pse) {
        // Each performer entry is read as a map with string "key" and "value" fields, which become
        // the first name and the location.
        Map map = (HashMap) o;
        String key = (String) map.get("key");
        String value = (String) map.get("value");
        topPerformers.add(new Pair<>(key, value));
      }
      return new TrendingScoresDto(topPerformers, topPerformingPitstops);
    } catch (Exception e) {
      log.error("Error while retrieving trending scores", e);
    }
    return null;
  }

  /**
   * Asks the user-management service for the email ids under ssoUserName and keeps only users
   * located at hubCode with role 12. Each user's score is the weighted score of that user's own
   * metrics plus one weighted hub score, which is computed once and shared by all of them.
   */
  @Override
  public List<PseOverallScoresDto> getManagingPSEs(
      String ssoUserName, String hubCode, String accessToken, Long startTime, Long endTime) {
    try {
      String url = userManagementBaseUrl + "users-under?username=" + ssoUserName;
      HttpHeaders headers = new HttpHeaders();
      headers.setContentType(MediaType.APPLICATION_JSON);
      // The access token is passed through unchanged as the Authorization header value.
      headers.set("Authorization", accessToken);
      HttpEntity<String> entity = new HttpEntity(headers);
      ResponseEntity<Object> responseEntity =
          restTemplate.exchange(url, HttpMethod.GET, entity, Object.class);
      // The response body must be a JSON object whose "response" field is a list; its elements are
      // converted to strings as email ids.
      Map response = (HashMap) responseEntity.getBody();
      List<Object> emailIds = (List<Object>) response.get("response");
      List<String> output = new ArrayList<>();
      for (Object o : emailIds) {
        output.add(o.toString());
      }
      List<User> users = userService.getUsersByEmailIdIn(output);
      List<User> relevantUsers =
          users
              .stream()
              .filter(
                  x ->
                      x.getCurrentLocation() != null
                          && x.getCurrentLocation().equals(hubCode)
                          && x.getRole() != null
                          && x.getRole().equals(12))
              .collect(Collectors.toList());
      List<MetricName> pseMetrics = MetricsSourceTypeConstants.pseMetrics;
      List<MetricName> hubMetrics = MetricsSourceTypeConstants.hubMetrics;
      List<PseOverallScoresDto> overallScoresDtos = new ArrayList<>();
      Double hubScore = 0.0;
      for (MetricName metricName : hubMetrics) {
        PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
        Pair<Double, String> pseScore =
            modelService.getValueForHub(hubCode, startTime, endTime, 0L, null);
        List<Double> categories = modelService.getPerformanceCategories();
        PerformanceBand performanceBand =
            utilityService.getPerformanceBand(pseScore.getKey(), categories);
        Double weightage = modelService.getWeightageValue(hubCode);
        if (performanceBand.equals(PerformanceBand.MEDIUM)) {
          hubScore += weightage / 2;
        } else if (performanceBand.equals(PerformanceBand.HIGH)) {
          hubScore += weightage;
        }
      }
      for (User user : relevantUsers) {
        // A failure for one user is logged and skips only that user, so the other users are still
        // returned.
        try {
          List<String> result = new ArrayList<>();
          Double score = 0.0;
          for (MetricName metricName : pseMetrics) {
            PseScorecardAbstractModelService modelService = serviceFactory.getService(metricName);
            Pair<Double, String> pseScore =
                modelService.getValueForPse(user.getId(), startTime, endTime, hubCode, null);
            List<Double> categories = modelService.getPerformanceCategories();
            PerformanceBand performanceBand =
                utilityService.getPerformanceBand(pseScore.getKey(), categories);
            Double weightage = modelService.getWeightageValue(hubCode);
            if (performanceBand.equals(PerformanceBand.MEDIUM)) {
              score += weightage / 2;
            } else if (performanceBand.equals(PerformanceBand.HIGH)) {
              score += weightage;
            }
            // Display strings are collected in pseMetrics order, and the setters below read them
            // by position.
            result.add(pseScore.getValue());
          }
          PseOverallScoresDto dto = new PseOverallScoresDto();
          dto.setPseName(user.getFirstName() + " " + user.getLastName());
          dto.setEmployeeCode(user.getEmpCode());
          // Positions 0 to 6 assume pseMetrics has at least seven entries in this order. A shorter
          // list throws IndexOutOfBoundsException, and that user is skipped.
          dto.setPswtCompliance(result.get(0));
          dto.setAveragePswt(result.get(1));
          dto.setPlacementAssurance(result.get(2));
          dto.setAutoAllocationCompliance(result.get(3));
          dto.setTicketActionTime(result.get(4));
          dto.setCashbookDeviation(result.get(5));
          dto.setManualAdditions(result.get(6));
          dto.setUserId(user.getId());
          // For example, a user score of 47.5 plus a hub score of 30 gives 77.5, which rounds to
          // 78 and is shown as "78%".
          Long overallScore = Math.round(score + hubScore);
          dto.setOverallScore(overallScore.toString() + "%");
          overallScoresDtos.add(dto);
        } catch (Exception e) {
          log.error("error fetching the manager view data for user " + user.getId(), e);
        }
      }
      return overallScoresDtos;
    } catch (Exception e) {
      log.error("error fetching the manager view data", e);
    }
    return null;
  }
}
