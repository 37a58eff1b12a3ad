/*
 * Builds a new list by passing each item of the input, in iteration order, through the
 * transformer. map returns a plain StreamList, and mapToInt returns a StreamList.OfInteger whose
 * sum counts null results as zero. An empty input gives an empty list.
 */
package com.meldaria.util.stream.util;

import java.util.List;

import com.meldaria.util.stream.StreamList;
import com.meldaria.util.stream.util.transformers.ToIntegerTransformer;
import com.meldaria.util.stream.util.transformers.ValueTransformer;

/**
 * Transforma listas item a item.
 */
public class StreamListUtils {

	public static <A, B> StreamList<B> map(List<A> list, ValueTransformer<A, B> transformer) {
		StreamList<B> result = new StreamList<B>();
		for (A item : list) {
			result.add(transformer.transform(item));
		}
		return result;
	}

	public static <A> StreamList.OfInteger mapToInt(List<A> list, ToIntegerTransformer<A> transformer) {
		StreamList.OfInteger result = new StreamList.OfInteger();
		for (A item : list) {
			result.add(transformer.transform(item));
		}
		return result;
	}
}
