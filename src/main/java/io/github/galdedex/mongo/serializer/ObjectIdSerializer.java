package io.github.galdedex.mongo.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.bson.types.ObjectId;

/**
 * Writes an {@link ObjectId} as extended JSON {@code {"$oid": "<hex>"}}, so that it is stored as a BSON ObjectId
 *
 */
public class ObjectIdSerializer extends JsonSerializer<ObjectId> {

    @Override
    public void serialize(ObjectId value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
        // The wrapper object, not a bare hex string, is what makes the stored _id a BSON ObjectId,
        // as JacksonCodecTest checks.
        generator.writeStartObject();
        generator.writeStringField("$oid", value.toHexString());
        generator.writeEndObject();
    }
}
