/*
 * Converts a waiting time into duty points by spending it across two tiered rate tables, alpha and
 * beta. Waiting is charged to alpha tiers until 12 hours of alpha are used, then to beta tiers for
 * up to 12 hours, and the two alternate; a trip already longer than 12 hours starts on beta. The
 * tier lists are updated in place, so usage carries into later calls that reuse the same lists.
 */
package com.dortavik.prime.tracking.pilot.common.algorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PointsAlgorithm {

  public static Double calculatePoints(
      Long waitTime, Long onTripTime, List<PointsCoefficient> alpha, List<PointsCoefficient> beta, Long txId) {
    if (waitTime <= 0)
      return 0.0;

    log.info("[DUTY POINTS] cwh wait time in hours {}, trip running time in hours {}, tx id {}", (int) (waitTime / TimeUnit.HOURS.toMillis(1)), (int) (onTripTime / TimeUnit.HOURS.toMillis(1)), txId);
    Double output = 0d;
    boolean ifirst = true;
    boolean calAlplha = true;
    Long betaConsumed = 0l;
    Long alphaConsumed = 0l;

    // With fresh tiers, onTripTime 13h and waitTime 5h give 5 × 0.05 = 0.25 hours, which becomes
    // 12.5 after scaling.
    if (TimeUnit.HOURS.toMillis(12) < onTripTime) {
      calAlplha = false;
      ifirst = false;
    }

    int i = 0;
    while (waitTime > 0) {

      // Caps the loop at 101 passes; any wait still left at the cap is dropped, and the partial
      // total is returned.
      if (i > 100) {
        log.info("[DUTY POINTS][ISSUE] some issue here please check. tx id {}", txId);
        break;
      }
      Long iwaitTime = waitTime;
      double iOutput = output;

      if (calAlplha) {
        int ialpha = getConstant(alpha);

        //coefficient checks
        Long alphaMax = alpha.get(ialpha).getMaxVariableValue();
        Long alphaVal = alpha.get(ialpha).getVariableValue();
        Long alphaLeft = alphaMax - alphaVal;

        // On the first alpha pass the trip time already counts against the 12-hour alpha window.
        if (ifirst) {
          alphaConsumed = onTripTime > 0 ? onTripTime : 0;

          ifirst = false;
        }

        // With fresh alphas, onTripTime 2h and waitTime 5h: 5h < 12h − 2h, so the whole 5h lands
        // in the 0.75 tier, giving 3.75 hours and 187.5 after scaling.
        if (waitTime < (alphaLeft - alphaConsumed) || alphaLeft <= 0) { // less time in wait time, or last tier takes the overflow
          alpha.get(ialpha)
              .setVariableValue(alpha.get(ialpha).getVariableValue() + waitTime);
          waitTime = 0l;
          alphaConsumed = alphaConsumed + waitTime;
        } else if (alphaLeft < waitTime && alphaLeft < (TimeUnit.HOURS.toMillis(12) - alphaConsumed)) {  // but can consume max alpha left in 12 hrs
          alpha.get(ialpha).setVariableValue(alphaMax);
          waitTime = waitTime - alphaLeft;
          alphaConsumed = alphaConsumed + alphaLeft;
        } else {   // can even consume all left alpha, but 12 hrs smaller
          // With onTripTime 4h and waitTime 20h neither earlier case holds, so 8h is charged at
          // 0.75, alphaConsumed reaches 12h and the remaining 12h moves to beta.
          alpha.get(ialpha).setVariableValue(alpha.get(ialpha).getVariableValue() + (alphaMax - alphaConsumed));
          waitTime = waitTime - (alphaMax - alphaConsumed);
          alphaConsumed = alphaMax;
        }

        if (alphaConsumed >= TimeUnit.HOURS.toMillis(12) && waitTime > 0) {  // if 12 hrs reached, switch to beta
          calAlplha = false;
          alphaConsumed = 0l;
        } else {
          calAlplha = true;
        }

        output = output + (iwaitTime - waitTime) * alpha.get(ialpha).getConstantValue();
      } else {
        int ibeta = getConstant(beta);

        Long betaMax = beta.get(ibeta).getMaxVariableValue();
        Long betaVal = beta.get(ibeta).getVariableValue();
        Long betaLeft = betaMax - betaVal;

        // Beta filling ignores the 12-hour window: a tier either absorbs all the remaining wait or
        // is filled to its maximum.
        if (waitTime < betaLeft || betaLeft <= 0) {
          beta.get(ibeta).setVariableValue(beta.get(ibeta).getVariableValue() + waitTime);
          waitTime = 0l;
          betaConsumed = betaConsumed + waitTime;
        } else {

          beta.get(ibeta).setVariableValue(betaMax);
          waitTime = waitTime - betaLeft;
          betaConsumed = betaConsumed + betaLeft;
        }

        if (betaConsumed >= TimeUnit.HOURS.toMillis(12) && waitTime > 0) {
          calAlplha = true;
          betaConsumed = 0l;
        } else {
          calAlplha = false;
        }

        output = output + (iwaitTime - waitTime) * beta.get(ibeta).getConstantValue();
      }
      log.info("{} iteration {}, {}", i, output, output - iOutput);
      i = i + 1;
    }
    // The total so far is weight × milliseconds; dividing by one hour in milliseconds gives
    // weighted hours.
    output = output / TimeUnit.HOURS.toMillis(1);
    log.info("[DUTY POINTS] final output in hour {}", output);
    output = output * PointsCoefficient.TIME_DISTANCE_FACTOR;
    log.info("[DUTY POINTS] final output in km {}", output);
    return output;
  }

  /**
   * Returns the first tier still below its maximum, or the last index once all are full, so
   * overflow keeps landing in the final tier; the list must be non-empty.
   */
  public static int getConstant(List<PointsCoefficient> constantArr) {

    for (int i = 0; i < constantArr.size(); i++) {

      final PointsCoefficient coefficient = constantArr.get(i);
      if (coefficient.getVariableValue() < coefficient.getMaxVariableValue()) {
        return i;
      }
    }
    return constantArr.size() - 1;
  }
}
