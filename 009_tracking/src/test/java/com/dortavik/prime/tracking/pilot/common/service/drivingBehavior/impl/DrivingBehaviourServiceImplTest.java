/*
 * Checks which default tip getMaxBreachDefaultTip returns for an activity that has volatility and
 * idling rows but no over-speeding row. The service reads the activity to get its pilot. It then
 * reads the behaviour rows for that activity id and the pilot's language, and asks the template
 * service for the matching default text. MockitoJUnitRunner creates the mocks and injects them
 * into the service through @InjectMocks.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityWiseDrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Which behaviour of an activity the pilot's tip is about.
 */
@RunWith(MockitoJUnitRunner.class)
public class DrivingBehaviourServiceImplTest {

  @Mock
  private ActivityService activityService;

  @Mock
  private ActivityWiseDrivingBehaviourService activityWiseDrivingBehaviourService;

  @Mock
  private PilotAppUserPropertyService pilotAppUserPropertyService;

  @Mock
  private PilotAppDisplayTemplateService pilotAppDisplayTemplateService;

  @InjectMocks
  private DrivingBehaviourServiceImpl service;

  @Test
  public void activityWithoutOverSpeedingCountGetsTheTipOfItsWorstOtherBehaviour() {
    PilotActivity activity = new PilotActivity();
    activity.setPilotId(7L);
    // The activity only needs a pilot id here, which the service uses to look up the language.
    when(activityService.getById(1L)).thenReturn(activity);
    // Volatility scores 4 and idling scores 2. The expected tip is idling's, so in this case the
    // lower-scored row is the one chosen.
    when(activityWiseDrivingBehaviourService.getByActivityIds(Collections.singletonList(1L)))
        .thenReturn(Arrays.asList(
            row(DrivingBehavior.VOLATILITY, 4f),
            row(DrivingBehavior.VEHICLE_IDLING, 2f)));
    // The template is looked up by keyword and language with an empty parameter map. The returned
    // string is what the method returns.
    when(pilotAppUserPropertyService.getLanguageByPilotId(7L)).thenReturn(SupportedLanguage.ENGLISH);
    when(pilotAppDisplayTemplateService.getDisplayString(PilotAppDisplayKeyword.VEHICLE_IDLING_DEFAULT,
        SupportedLanguage.ENGLISH, Collections.emptyMap())).thenReturn("Switch off the engine while waiting");

    assertEquals("Switch off the engine while waiting", service.getMaxBreachDefaultTip(1L));
  }

  /**
   * Every row is for activity 1, with a COUNT metric whose value is "3". Only the behaviour and
   * the score differ.
   */
  private ActivityWiseDrivingBehaviour row(DrivingBehavior behaviour, float score) {
    return ActivityWiseDrivingBehaviour.builder().activityId(1L).drivingBehavior(behaviour)
        .metricName(DrivingBehaviourMetric.COUNT).metricValue("3").score(score).build();
  }
}
