/*
 * Translates built-in text through a source-to-value table that is loaded from two parallel
 * string-array resources and cached per locale list. localize replaces only exact whole-string
 * matches. localizeComposite substitutes every known source found inside a longer text, longest
 * sources first. localizeDeviceName tries the whole name first, then the part before a trailing
 * numeric suffix. A null context, or null or empty text, is returned unchanged.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppText {
    /**
     * Keyed by the language tags of the whole locale list, such as "en-US,fr-FR". Entries are
     * never removed.
     */
    private static final Map<String, Map<String, String>> TRANSLATIONS_BY_LOCALE =
            new ConcurrentHashMap<>();

    private AppText() {
    }

    public static String localize(Context context, String text) {
        if (context == null || text == null || text.isEmpty()) {
            return text;
        }
        return localize(text, translations(context));
    }

    public static String localizeComposite(Context context, String text) {
        if (context == null || text == null || text.isEmpty()) {
            return text;
        }
        return localizeComposite(text, translations(context));
    }

    public static String localizeDeviceName(Context context, String name) {
        return localizeDeviceName(context, name, true);
    }

    /**
     * Example: "Camera 3.1" with no whole-name entry has the suffix "3.1". The suffix qualifies,
     * so only "Camera" is translated and the suffix is appended back. If the base does not change,
     * the original name is returned.
     */
    public static String localizeDeviceName(Context context, String name, boolean safeSuffix) {
        if (context == null || name == null || name.isEmpty()) {
            return name;
        }
        Map<String, String> translations = translations(context);
        String directTranslation = localize(name, translations);
        if (!directTranslation.equals(name)) {
            return directTranslation;
        }
        if (!safeSuffix) {
            return name;
        }

        int separator = name.lastIndexOf(' ');
        if (separator <= 0 || separator >= name.length() - 1) {
            return name;
        }
        String suffix = name.substring(separator + 1);
        if (!isGeneratedDeviceSuffix(suffix)) {
            return name;
        }
        String baseName = name.substring(0, separator);
        String localizedBase = localizeComposite(baseName, translations);
        return localizedBase.equals(baseName) ? name : localizedBase + " " + suffix;
    }

    /**
     * Mismatched array lengths give an empty map. Null or empty sources, null values and entries
     * that map to themselves are dropped. Sources are ordered by descending length, so composite
     * replacement handles a phrase such as "Apple 移动设备" before the shorter "Apple". The sort is
     * stable, so equal lengths keep resource order. The result is unmodifiable.
     */
    static Map<String, String> createTranslations(
            String[] sources, String[] localizedValues) {
        if (sources == null || localizedValues == null
                || sources.length != localizedValues.length) {
            return Collections.emptyMap();
        }
        List<String> orderedSources = new ArrayList<>();
        Map<String, String> unorderedValues = new LinkedHashMap<>();
        for (int index = 0; index < sources.length; index++) {
            String source = sources[index];
            String localizedValue = localizedValues[index];
            if (source == null || source.isEmpty() || localizedValue == null
                    || source.equals(localizedValue)) {
                continue;
            }
            orderedSources.add(source);
            unorderedValues.put(source, localizedValue);
        }
        Collections.sort(orderedSources, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return Integer.compare(second.length(), first.length());
            }
        });
        Map<String, String> ordered = new LinkedHashMap<>();
        for (String source : orderedSources) {
            ordered.put(source, unorderedValues.get(source));
        }
        return Collections.unmodifiableMap(ordered);
    }

    static String localize(String value, Map<String, String> translations) {
        if (value == null || translations == null) {
            return value;
        }
        String translated = translations.get(value);
        return translated == null ? value : translated;
    }

    /**
     * Replacements run one after another on the changing value, so text produced by an earlier
     * entry can be matched again by a later, shorter key.
     */
    static String localizeComposite(String value, Map<String, String> translations) {
        if (value == null || translations == null || translations.isEmpty()) {
            return value;
        }
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            if (value.contains(entry.getKey())) {
                value = value.replace(entry.getKey(), entry.getValue());
            }
        }
        return value;
    }

    private static Map<String, String> translations(Context context) {
        Resources resources = context.getResources();
        String localeKey = resources.getConfiguration().getLocales().toLanguageTags();
        Map<String, String> cached = TRANSLATIONS_BY_LOCALE.get(localeKey);
        if (cached != null) {
            return cached;
        }
        Map<String, String> created = createTranslations(
                resources.getStringArray(R.array.localization_sources),
                resources.getStringArray(R.array.localization_values));
        // When two threads build the map at once, both return whichever map was stored first.
        Map<String, String> previous =
                TRANSLATIONS_BY_LOCALE.putIfAbsent(localeKey, created);
        return previous == null ? created : previous;
    }

    private static boolean isGeneratedDeviceSuffix(String suffix) {
        if (suffix.isEmpty()) {
            return false;
        }
        for (int index = 0; index < suffix.length(); index++) {
            char character = suffix.charAt(index);
            if (!Character.isDigit(character) && character != '.') {
                return false;
            }
        }
        return true;
    }
}
