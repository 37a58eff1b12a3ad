package com.meldaria.util.stream.util.transformers;

/**
 * Transforma um valor em outro.
 */
public interface ValueTransformer<A, B> {

	B transform(A toTransform);
}
