/*
 * Turns an extended JSON object such as {"$oid": "<hex>"} back into an ObjectId by reading the
 * whole object as a tree and passing the hex text of its $oid field to the ObjectId constructor.
 */
package io.github.galdedex.mongo.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.bson.types.ObjectId;

/**
 * Reads an {@link ObjectId} from extended JSON {@code {"$oid": "<hex>"}}
 *
 */
public class ObjectIdDeserializer extends JsonDeserializer<ObjectId> {

    @Override
    public ObjectId deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Reading the tree consumes the whole object, so the parser is left past its closing
        // brace.
        return new ObjectId(context.readTree(parser).get("$oid").asText());
    }
}
