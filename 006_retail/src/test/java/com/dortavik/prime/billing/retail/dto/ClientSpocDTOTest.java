/*
 * Runs Bean Validation on ClientSpocDTO to pin the e-mail rule. A complete contact gives no
 * violations; the same contact with an undotted domain gives exactly one.
 */
package com.dortavik.prime.billing.retail.dto;

import static org.junit.Assert.assertEquals;

import com.dortavik.cms.constants.ClientSpocType;
import javax.validation.Validation;
import javax.validation.Validator;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.Test;

public class ClientSpocDTOTest {

  /**
   * ParameterMessageInterpolator builds messages without an expression-language implementation on
   * the classpath.
   */
  private final Validator validator = Validation.byDefaultProvider().configure()
      .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory()
      .getValidator();

  /**
   * A contact needs a type and level; an e-mail must have a user part and a dotted domain.
   */
  @Test
  public void emailMustHaveUserAndDottedDomain() {
    ClientSpocDTO spoc = ClientSpocDTO.builder().spocType(ClientSpocType.BILLING).level(1)
        .name("A. Kumar").email("a.kumar@client.co.in").build();
    assertEquals(0, validator.validate(spoc).size());

    // Only the e-mail changes, so the one violation comes from the domain lacking a dot.
    spoc.setEmail("a.kumar@client");
    assertEquals(1, validator.validate(spoc).size());
  }
}
