/*
 * Provides one shared Jackson ObjectMapper that maps camelCase fields to snake_case keys, ignores
 * unknown keys, and parses dates with a lenient formatter. Before parsing, that formatter fills in
 * a UTC offset and trims fractional seconds.
 */
package com.valrelor.beat.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MapperFactory {
    public static final SimpleDateFormat BEAT_DATETIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ") {
        // Normalizes the text before parsing. A value ending ":05.123456" gains "+0000", and its
        // fraction 123456 becomes 123456/1000 = 123, giving ":05.123+0000" to fit the SSSZ
        // pattern.
        @Override
        public final Date parse(String dateStr) throws ParseException {
            if (dateStr != null && dateStr.length() != 0) {
                // assume UTC when no offset is given
                if (dateStr.indexOf('+') < 0) {
                    dateStr += "+0000";
                }

                // reduce the fractional part to milliseconds
                if (dateStr.indexOf('.') > 0) {
                    // The sign position marks where the fraction ends; when the input had no '+',
                    // the appended "+0000" supplies one.
                    int posSign = dateStr.lastIndexOf("+") > 0 ? dateStr.lastIndexOf("+") : dateStr.lastIndexOf("-");
                    String mill = dateStr.substring(dateStr.indexOf(".") + 1, posSign);
                    dateStr = dateStr.replace(mill, (Integer.parseInt(mill) / 1000) + "");
                }
                return super.parse(dateStr);
            } else {
                return super.parse(dateStr);
            }
        }
    };

    /**
     * This holder class delays creating the mapper until getMapper first touches it, and the JVM
     * runs this static setup only once.
     */
    static final class MapperHolder {
        private static final ObjectMapper mapperInstance = new ObjectMapper();

        static {
            mapperInstance.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            mapperInstance.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapperInstance.setDateFormat(BEAT_DATETIME_FORMATTER);
        }
    }

    public static ObjectMapper getMapper() {
        return MapperHolder.mapperInstance;
    }
}
