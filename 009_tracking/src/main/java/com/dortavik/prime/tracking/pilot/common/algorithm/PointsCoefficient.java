/*
 * Defines one rate tier for PointsAlgorithm: a weight, the milliseconds already charged to it, and
 * a 12-hour capacity. The factory methods build new alpha and beta lists with zero usage on every
 * call.
 */
package com.dortavik.prime.tracking.pilot.common.algorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PointsCoefficient {

  /**
   * Scales the weighted hour total in PointsAlgorithm into the figure it logs as km.
   */
  public static final Double TIME_DISTANCE_FACTOR = 50.0D;

  private int id;
  private Double constantValue;
  private Long variableValue;
  private Long maxVariableValue;

  PointsCoefficient(int id, Double constantValue) {
    this.id = id;
    this.constantValue = constantValue;
    this.variableValue = 0l;
    this.maxVariableValue = TimeUnit.HOURS.toMillis(12);
  }

  /**
   * Alpha weights fall from 0.75 to 0.25, so earlier waiting earns more per hour; the last tier
   * keeps absorbing time once all four are full.
   */
  public static List<PointsCoefficient> getAlphas() {
    List<PointsCoefficient> alphas = new ArrayList<>();
    alphas.add(new PointsCoefficient(1, 0.75d));
    alphas.add(new PointsCoefficient(2, 0.5d));
    alphas.add(new PointsCoefficient(3, 0.25d));
    alphas.add(new PointsCoefficient(4, 0.25d));
    return alphas;
  }

  /**
   * Beta weights rise from 0.05 to 0.2, so later beta time earns more per hour.
   */
  public static List<PointsCoefficient> getBetas() {
    List<PointsCoefficient> betas = new ArrayList<PointsCoefficient>();
    betas.add(new PointsCoefficient(1, 0.05d));
    betas.add(new PointsCoefficient(2, 0.1d));
    betas.add(new PointsCoefficient(3, 0.2d));
    betas.add(new PointsCoefficient(4, 0.2d));
    return betas;
  }

  public int getId() {
    return id;
  }

  public Double getConstantValue() {
    return constantValue;
  }

  public Long getVariableValue() {
    return variableValue;
  }

  public Long getMaxVariableValue() {
    return maxVariableValue;
  }

  public void setId(final int id) {
    this.id = id;
  }

  public void setConstantValue(final Double constantValue) {
    this.constantValue = constantValue;
  }

  public void setVariableValue(final Long variableValue) {
    this.variableValue = variableValue;
  }

  public void setMaxVariableValue(final Long maxVariableValue) {
    this.maxVariableValue = maxVariableValue;
  }
}
