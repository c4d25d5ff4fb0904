package com.dortavik.prime.tracking.pilot.common.util;

import java.util.Map;

import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * A SpEL template such as "#{#args[0].pilotId}", evaluated against named variables.
 */
public final class Expression {

  private static final SpelExpressionParser PARSER = new SpelExpressionParser();

  private static final TemplateParserContext TEMPLATE = new TemplateParserContext();

  private final org.springframework.expression.Expression expression;

  private Expression(org.springframework.expression.Expression expression) {
    this.expression = expression;
  }

  public static Expression compile(String template) {
    return new Expression(PARSER.parseExpression(template, TEMPLATE));
  }

  /**
   * Each map entry is a variable (#name); the result is null when the expression yields null.
   */
  public Object evaluate(Map<String, Object> variables) {
    StandardEvaluationContext context = new StandardEvaluationContext();
    context.setVariables(variables);
    return expression.getValue(context);
  }
}
