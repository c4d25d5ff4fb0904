/*
 * Tests the display-template service against a mocked repository. setUp makes every keyword and
 * language lookup return no templates, and template() then stubs one pair to return a single
 * template text. The service is called with a keyword, a language and a value map. Its results
 * show which lookup it used and how it filled the text.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppDisplayTemplate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppDisplayTemplateRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.impl.PilotAppDisplayTemplateServiceImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Template filling of pilot app texts: ${key} placeholders take the given values, unknown keys
 * stay, and a language without a template falls back to English.
 */
public class PilotAppDisplayTemplateTest {

  private final PilotAppDisplayTemplateRepository repository =
      mock(PilotAppDisplayTemplateRepository.class);
  private final PilotAppDisplayTemplateServiceImpl service = new PilotAppDisplayTemplateServiceImpl();

  @Before
  public void setUp() {
    ReflectionTestUtils.setField(service, "pilotAppDisplayTemplateRepository", repository);
    // This default answer covers every pair; the more specific stub that template() adds later
    // takes precedence for its own arguments.
    when(repository.findByKeywordAndLanguageAndIsActiveIsTrue(any(), any()))
        .thenReturn(Collections.emptyList());
  }

  private void template(PilotAppDisplayKeyword keyword, SupportedLanguage language, String text) {
    PilotAppDisplayTemplate template = new PilotAppDisplayTemplate();
    template.setTemplate(text);
    when(repository.findByKeywordAndLanguageAndIsActiveIsTrue(keyword, language))
        .thenReturn(Collections.singletonList(template));
  }

  @Test
  public void fillsPlaceholdersAndFallsBackToEnglish() {
    template(PilotAppDisplayKeyword.FIXED_EXPENSE, SupportedLanguage.ENGLISH,
        "Fixed expense Rs ${amount} for ${days} days");
    Map<String, String> values = new HashMap<>();
    values.put("amount", "1500");

    // Hindi has no template here, so the English one is used; amount is filled in, and days, which
    // is absent from the map, stays as written.
    assertEquals("Fixed expense Rs 1500 for ${days} days",
        service.getDisplayString(PilotAppDisplayKeyword.FIXED_EXPENSE, SupportedLanguage.HINDI,
            values));
    // A null value map leaves every placeholder in place instead of failing.
    assertEquals("Fixed expense Rs ${amount} for ${days} days",
        service.getDisplayString(PilotAppDisplayKeyword.FIXED_EXPENSE, SupportedLanguage.ENGLISH,
            null));
  }

  @Test
  public void noTemplateGivesNull() {
    // Tamil and the English fallback both have no template here, so the result is null.
    assertNull(service.getDisplayString(PilotAppDisplayKeyword.SCRAP_TYRE_SUBMIT_INFO,
        SupportedLanguage.TAMIL, new HashMap<>()));
  }
}
