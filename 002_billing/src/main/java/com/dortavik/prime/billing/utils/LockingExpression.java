/*
 * Compiles a SpEL template once and evaluates it repeatedly, each time against a fresh context
 * built from a caller-supplied variable map.
 */
package com.dortavik.prime.billing.utils;

import java.util.Map;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class LockingExpression {

  private Expression expression;
  private String expressionText;

  private LockingExpression(final String expressionText, final Expression expression) {

    this.expressionText = expressionText;
    this.expression = expression;
  }

  /**
   * Template mode evaluates only #{...} segments and copies other text literally, e.g.
   * "acct-#{#id}" with id=7 gives "acct-7"; malformed text fails here, not at evaluation.
   */
  public static LockingExpression compile(final String expressionText) {

    final ExpressionParser parser = new SpelExpressionParser();
    return new LockingExpression(expressionText,
        parser.parseExpression(expressionText, ParserContext.TEMPLATE_EXPRESSION));
  }

  /**
   * The result is converted to retType, throwing an EvaluationException if no conversion applies.
   */
  public <T> T evaluate(final Map<String, Object> contextParams, final Class<T> retType) {

    return expression.getValue(getContext(contextParams), retType);
  }

  /**
   * A new context per call keeps one evaluation's variables out of the next; each key becomes a
   * variable referenced as #key, and a null map throws here.
   */
  private EvaluationContext getContext(final Map<String, Object> contextParams) {

    final StandardEvaluationContext context = new StandardEvaluationContext();
    for (final Map.Entry<String, Object> eContextParam : contextParams.entrySet()) {
      context.setVariable(eContextParam.getKey(), eContextParam.getValue());
    }
    return context;
  }

  /**
   * Resolves the expression's text with the values in the context.
   */
  public Object evaluate(final Map<String, Object> contextParams) {

    return expression.getValue(getContext(contextParams));
  }

  public String getExpressionText() {

    return expressionText;
  }

  @Override
  public String toString() {

    return expressionText;
  }
}
