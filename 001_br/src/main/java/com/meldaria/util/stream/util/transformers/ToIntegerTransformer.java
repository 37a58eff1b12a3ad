package com.meldaria.util.stream.util.transformers;

/**
 * Transforma um valor em Integer.
 */
public interface ToIntegerTransformer<A> extends ValueTransformer<A, Integer> {
}
