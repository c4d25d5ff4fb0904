/*
 * Flattens a list of time intervals into non-overlapping pieces and settles each clash by
 * priority. merge sorts the input and places the intervals one by one. When a new interval
 * overlaps intervals already placed, the group goes to getMergedIntervals, which resolves the
 * first overlapping pair with overlapIntervals and repeats until no pair overlaps. Overlapping
 * similar intervals join into one span; otherwise the higher-priority interval wins and the lower
 * one keeps only its parts outside it.
 */
package com.dortavik.prime.tracking.pilot.common.algorithm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PriorityIntervalMerge {

  /**
   * Endpoints are exclusive: an interval ending at 10:00 and one starting at 10:00 do not overlap
   * and are never combined.
   */
  static boolean isOverlapping(Interval interval1, Interval interval2) {
    return interval1.getEndTime().isAfter(interval2.getStartTime())
        && interval1.getStartTime().isBefore(interval2.getEndTime());
  }

  /**
   * Takes its type and priority from interval1 and spans from the earlier start to the later end;
   * returns null when the pair does not overlap or is not similar.
   */
  private static Interval mergeInterval(Interval interval1, Interval interval2) {
    if (isOverlapping(interval1, interval2) && interval1.isSimilarTo(interval2)) {
      return Interval.builder()
          .type(interval1.getType())
          .priority(interval1.getPriority())
          .startTime(
              interval1.getStartTime().isBefore(interval2.getStartTime())
                  ? interval1.getStartTime()
                  : interval2.getStartTime())
          .endTime(
              interval1.getEndTime().isBefore(interval2.getEndTime())
                  ? interval2.getEndTime()
                  : interval1.getEndTime())
          .build();
    }
    return null;
  }

  private static List<Interval> overlapIntervals(Interval interval1, Interval interval2) {
    List<Interval> intervals = new ArrayList<>();
    if (isOverlapping(interval1, interval2)) {
      if (interval1.isSimilarTo(interval2)) {
        intervals.add(mergeInterval(interval1, interval2));
      } else {
        // On equal priority, interval2 becomes the major interval.
        Interval majorInterval =
            interval1.getPriority() > interval2.getPriority() ? interval1 : interval2;
        Interval minorInterval =
            interval1.getPriority() > interval2.getPriority() ? interval2 : interval1;
        intervals.add(majorInterval);
        // Example: minor 1–10 and major 4–6 yield major 4–6 plus minor pieces 1–4 and 6–10; a
        // minor interval lying wholly inside the major one vanishes.
        if (minorInterval.getStartTime().isBefore(majorInterval.getStartTime())) {
          intervals.add(
              Interval.builder()
                  .priority(minorInterval.getPriority())
                  .type(minorInterval.getType())
                  .startTime(minorInterval.getStartTime())
                  .endTime(majorInterval.getStartTime())
                  .build());
        }
        if (minorInterval.getEndTime().isAfter(majorInterval.getEndTime())) {
          intervals.add(
              Interval.builder()
                  .priority(minorInterval.getPriority())
                  .type(minorInterval.getType())
                  .startTime(majorInterval.getEndTime())
                  .endTime(minorInterval.getEndTime())
                  .build());
        }
      }
    } else {
      intervals.add(interval1);
      intervals.add(interval2);
    }
    return intervals;
  }

  public static List<Interval> merge(List<Interval> intervals) {
    List<Interval> finalList = new ArrayList<>();
    // Sorting changes the caller's list; on equal start times the higher priority comes first.
    intervals.sort(
        Comparator.comparing(Interval::getStartTime)
            .thenComparing(Comparator.comparing(Interval::getPriority).reversed()));
    // finalList never holds two overlapping intervals: a new interval is either appended or
    // replaces every placed interval it overlaps with resolved pieces that stay within the span
    // those intervals covered.
    for (Interval interval : intervals) {
      List<Interval> overlappingIntervals = new LinkedList<>();
      for (Interval addedInterval : finalList) {
        if (isOverlapping(interval, addedInterval)) {
          overlappingIntervals.add(addedInterval);
        }
      }
      if (overlappingIntervals.isEmpty()) {
        finalList.add(interval);
      } else {
        finalList.removeAll(overlappingIntervals);
        List<Interval> overlappingBlocks = new ArrayList<>(overlappingIntervals);
        overlappingBlocks.add(interval);
        List<Interval> mergedIntervals = getMergedIntervals(overlappingBlocks);
        finalList.addAll(mergedIntervals);
      }
    }
    return finalList
        .stream()
        .sorted(Comparator.comparing(Interval::getStartTime))
        .collect(Collectors.toList());
  }

  private static List<Interval> getMergedIntervals(List<Interval> overlappingBlocks) {
    if (overlappingBlocks.size() <= 1) {
      return overlappingBlocks;
    }
    Interval left = null;
    Interval right = null;
    // Picks the first overlapping pair in list order; each resolution replaces two intervals with
    // up to three, and the recursion ends once no pair overlaps.
    for (int i = 0; i < overlappingBlocks.size() - 1; i++) {
      for (int j = i + 1; j < overlappingBlocks.size(); j++) {
        if (isOverlapping(overlappingBlocks.get(i), overlappingBlocks.get(j))) {
          left = overlappingBlocks.get(i);
          right = overlappingBlocks.get(j);
          break;
        }
      }
      if (left != null) {
        break;
      }
    }
    if (left != null) {
      overlappingBlocks.remove(left);
      overlappingBlocks.remove(right);
      overlappingBlocks.addAll(overlapIntervals(left, right));
      return getMergedIntervals(overlappingBlocks);
    } else {
      return overlappingBlocks;
    }
  }

}
