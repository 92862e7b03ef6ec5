package io.github.galdedex.mongo.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Reads a BSON date as relaxed extended JSON renders it: {@code {"$date": "<ISO-8601 instant>"}},
 * or {@code {"$date": {"$numberLong": "<epoch millis>"}}} outside the years 1970-9999, at UTC
 *
 */
public class LocalDateTimeJsonDeserializer extends JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode date = context.readTree(parser).get("$date");
        // Text is an ISO instant. Otherwise the value is epoch millis under $numberLong, as for a
        // 1966 birthday.
        Instant instant = date.isTextual() ? Instant.parse(date.asText()) : Instant.ofEpochMilli(date.get("$numberLong").asLong());
        // At UTC the stored wall time is kept: 2024-05-01T09:30:00.250Z reads as 09:30:00.250.
        return LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
    }
}
