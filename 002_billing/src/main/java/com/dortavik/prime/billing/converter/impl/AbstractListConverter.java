package com.dortavik.prime.billing.converter.impl;

import com.dortavik.prime.billing.converter.ListConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bulk conversion in both directions, element by element through convertTo / convertFrom. A null
 * iterable gives an empty list.
 */
public abstract class AbstractListConverter<T, V> implements ListConverter<T, V> {

    @Override
    public List<V> convertListTo(Iterable<T> iterable) {
        List<V> result = new ArrayList<>();
        if (iterable != null) {
            iterable.forEach(t -> result.add(convertTo(t)));
        }
        return result;
    }

    @Override
    public List<T> convertListFrom(Iterable<V> iterable) {
        List<T> result = new ArrayList<>();
        if (iterable != null) {
            iterable.forEach(v -> result.add(convertFrom(v)));
        }
        return result;
    }
}
