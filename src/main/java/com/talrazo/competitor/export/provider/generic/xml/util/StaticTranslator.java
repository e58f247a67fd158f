package com.talrazo.competitor.export.provider.generic.xml.util;

import com.talrazo.competitor.export.engine.CompetitorExportLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Applies the {@link Translator} a descriptor names in {@code translate="..."}: the translator's
 * class name, e.g. {@code com.talrazo.competitor.export.provider.opm.util.OpmTranslators$Criteria}.
 */
public final class StaticTranslator {

    private static final Map<String, Translator> TRANSLATORS = new ConcurrentHashMap<>();

    private StaticTranslator() {
    }

    /**
     * No translator name, or a null value, gives the value unchanged; so does a translator that
     * cannot be loaded (logged).
     */
    public static String translate(String translatorName, String value) {
        if (translatorName == null || translatorName.isEmpty() || value == null) {
            return value;
        }
        Translator translator = TRANSLATORS.get(translatorName);
        if (translator == null) {
            try {
                translator = (Translator) Class.forName(translatorName).getDeclaredConstructor().newInstance();
                TRANSLATORS.put(translatorName, translator);
            } catch (Exception | LinkageError e) {
                CompetitorExportLog.log("StaticTranslator", "Unknown translator '" + translatorName + "': " + e);
                return value;
            }
        }
        Object translated = translator.apply(value);
        return translated != null ? String.valueOf(translated) : null;
    }
}
