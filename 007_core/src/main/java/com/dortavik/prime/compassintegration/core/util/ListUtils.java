package com.dortavik.prime.compassintegration.core.util;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Cuts the list, in order, into chunks of chunkSize elements; the last chunk holds the rest.
     * An empty list gives no chunks.
     */
    public static <T> List<List<T>> getChunkList(final List<T> list, final int chunkSize) {
        final List<List<T>> chunkList = new ArrayList<>();
        for (int from = 0; from < list.size(); from += chunkSize) {
            chunkList.add(new ArrayList<>(list.subList(from, Math.min(from + chunkSize, list.size()))));
        }
        return chunkList;
    }
}
