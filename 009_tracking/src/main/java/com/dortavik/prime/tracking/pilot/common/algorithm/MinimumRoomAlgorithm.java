package com.dortavik.prime.tracking.pilot.common.algorithm;

import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MinimumRoomAlgorithm {
    /**
     * getCount method intend to return the minimum amount of rooms
     * needed to allocate all the meetings for the given timetable
     * getCount used with default paramaters for check overflow condition
     * @param inputIntervals Timetable of a meetings
     * @return Minimum number of rooms
     */
    public int getCount(long[][] inputIntervals) {
        return execute(inputIntervals, false,0);
    }

    /**
     * getOverflowIndex method intend to chek overflow condition
     * getOverflowIndex used with maxCapacity which
     * represents maximum rooms available for occupation
     * @param inputIntervals Timetable of a meetings
     * @param maxCapacity maximum rooms available
     * @return Minimum index of meeting that caused the overflow, or -1 if there is no overflow
     */
    public int getOverflowIndex(long[][] inputIntervals, int maxCapacity) {
        return execute(inputIntervals, true,maxCapacity);
    }

    /**
     * execute method intend to process a given timetable in perspective
     * of maximum rooms available. If maxCapacity is reached
     * the user should have ability to discover the first index that
     * caused the overflow
     * @param inputIntervals Timetable of a meetings
     * @param checkOverflow  boolean flag for setup overflow check
     * @param maxCapacity maximum rooms available
     * @return Minimum index of meeting that caused the overflow (or -1) when checkOverflow is set,
     *         otherwise the minimum number of rooms
     */
    private int execute(long[][] inputIntervals, boolean checkOverflow, int maxCapacity) {
         // Every row must be a [start, end] pair with start <= end. One bad row rejects the whole
         // timetable before any counting.
         for (int i = 0; i < inputIntervals.length; i++) {
            if (inputIntervals[i].length != 2 || inputIntervals[i][0] > inputIntervals[i][1]) {
                throw new IllegalArgumentException("Irregular matrix");
            }
        }

        if (checkOverflow && maxCapacity < 0){
            throw new IllegalArgumentException("Incorrect maxCapacity. Should be non-negative");
        }

        // Sorting works on this copy, so the caller's array keeps its order, and the overflow
        // index refers to that order.
        long[][] intervals = new long[inputIntervals.length][2];
            for (int i = 0 ; i<intervals.length; i++ ){
           for (int j = 0; j< intervals[i].length ; j++){
               intervals[i][j]=inputIntervals[i][j];
           }
        }

        // Meetings are taken in order of start. The heap keeps the earliest-ending occupied room
        // on top. Arrays.sort on objects is stable, so equal starts keep input order.
        Comparator<long[]> comparatorFirst = Comparator.comparing(interval -> interval[0]);
        Comparator<long[]> comparatorSecond = Comparator.comparing(interval -> interval[1]);
        PriorityQueue<long[]> queue = new PriorityQueue<>(comparatorSecond);
        Arrays.sort(intervals, comparatorFirst);
        int result = -1;
        for (int i = 0; i < intervals.length; i++) {
            long[] interval = intervals[i];
            // A meeting with zero length never takes a room, so it can never cause an overflow.
            if (interval[0] != interval[1]){
                long[] topInterval = queue.peek();
                if (null == topInterval) {
                       queue.add(interval);
                } else if (topInterval[1] <= interval[0]) {
                    queue.poll();
                    queue.add(interval);
                } else {
                    queue.add(interval);
                }
                if (checkOverflow){
                    // The heap size is the number of rooms in use, because each meeting removes at
                    // most one entry before adding itself.
                    if (queue.size() > maxCapacity){
                        for (int j = 0; j < inputIntervals.length ; j++){
                            // The match is by value, so identical meetings report the lowest input
                            // index.
                            if (interval[0] == inputIntervals[j][0] && interval[1] == inputIntervals[j][1]){
                                result = j;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // The heap never shrinks, so its final size is the peak count. For example,
        // [0,30],[5,10],[15,20] ends with 2 rooms. Empty input gives 0, and the overflow check
        // gives -1 when nothing overflows.
        if (!checkOverflow){
            result = queue.size();
        }
        return result;
    }
}
