/*
 * Supplies Jackson-backed codecs to a BSON CodecRegistry, sharing one ObjectMapper across all
 * codecs it creates.
 */
package io.github.galdedex.mongo.provider;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.bson.codecs.Codec;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistry;

public class JacksonCodecProvider implements CodecProvider {

    private final ObjectMapper bsonObjectMapper;

    public JacksonCodecProvider(ObjectMapper bsonObjectMapper) {
        this.bsonObjectMapper = bsonObjectMapper;
    }

    @Override
    public <T> Codec<T> get(Class<T> type, CodecRegistry registry) {
        // A new codec is built on every call and null is never returned, so any class asked for
        // gets a Jackson codec.
        return new JacksonCodec<>(bsonObjectMapper, registry, type);
    }
}
