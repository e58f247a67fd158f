package com.talrazo.competitor.export.provider.generic.xml.util;

import java.util.function.Function;

/**
 * Per-key translation of a provider-sampled string value into the value to export.
 *
 * <p>A functional interface so a translator can be a lambda or method reference.
 */
@FunctionalInterface
public interface Translator extends Function<String, Object> {
}
