package io.github.galdedex.mongo.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;

/**
 * Reads a BSON date as {@link LocalDateTimeJsonDeserializer} does and keeps its date at UTC
 *
 */
public class LocalDateJsonDeserializer extends JsonDeserializer<LocalDate> {

    /**
     * The inner deserializer has no fields, so one instance can serve every call.
     */
    private final LocalDateTimeJsonDeserializer dateTimeDeserializer = new LocalDateTimeJsonDeserializer();

    @Override
    public LocalDate deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // The date is taken after conversion to UTC, so 1966-03-14T23:30Z reads as 1966-03-14
        // whatever the JVM's default zone.
        return dateTimeDeserializer.deserialize(parser, context).toLocalDate();
    }
}
