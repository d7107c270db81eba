package com.mivaria.operate.support;

/**
 * The prediction for the source element
 *
 * @param <T> source element type
 * @see java.util.function.Predicate
 *
 */
public interface Prediction<T> {

    /**
     * Does the element matches criteria
     *
     * @param t source element to predicate
     * @return Whether the source element matches
     */
    boolean test(T t);
}
