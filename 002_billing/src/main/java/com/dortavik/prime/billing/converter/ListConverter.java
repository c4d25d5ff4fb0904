/*
 * Adds conversion of whole iterables, in each direction, to the two-way mapping.
 */
package com.dortavik.prime.billing.converter;

public interface ListConverter<T, V> extends Converter<T, V> {

    Iterable<V> convertListTo(Iterable<T> iterable);

    Iterable<T> convertListFrom(Iterable<V> iterable);

}
