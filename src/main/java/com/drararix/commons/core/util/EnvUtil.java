/*
 * Static helpers for the current thread: a fixed MDC key for trace ids and the language tag of
 * Spring's thread-bound locale.
 */
package com.drararix.commons.core.util;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The current thread's trace id key and language.
 */
public final class EnvUtil {

    private EnvUtil() {
    }

    /**
     * @return the MDC key that holds the current trace id
     */
    public static String getCurrentTraceId() {
        return "traceId";
    }

    /**
     * @return the language tag of the current thread's locale
     */
    public static String getCurrentLanguage() {
        // With no locale bound, Spring falls back to the JVM default, so Locale.FRANCE bound gives
        // fr-FR and nothing bound still gives a tag.
        return LocaleContextHolder.getLocale().toLanguageTag();
    }
}
