/*
 * Maps application objects to and from BSON by going through JSON with a Jackson ObjectMapper.
 * Decoding reads a whole BSON document, renders it as JSON and lets Jackson bind it to the target
 * class. Encoding asks Jackson for JSON, then writes it as an embedded raw document or, for a
 * scalar result, as the matching BSON value. Both directions rely on the same CodecRegistry for
 * the raw-document codec and the per-type value codecs.
 */
package io.github.galdedex.mongo.provider;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.json.JsonReader;
import org.bson.json.JsonWriterSettings;
import org.bson.json.StrictJsonWriter;

public class JacksonCodec<T> implements Codec<T> {

    /**
     * Jackson failures in either direction are logged here and then rethrown as
     * UncheckedIOException.
     */
    private final Logger logger = LogManager.getLogger();
    private final ObjectMapper bsonObjectMapper;
    /**
     * Looked up once in the constructor and reused by both decode and encode.
     */
    private final Codec<RawBsonDocument> rawBsonDocumentCodec;
    /**
     * Kept so encode can find the codec for whichever BSON value class a scalar JSON result turns
     * into.
     */
    private final CodecRegistry codecRegistry;
    private final Class<T> type;
    // Write 64-bit integers as plain JSON numbers instead of extended JSON
    private final JsonWriterSettings settings = JsonWriterSettings.builder()
            .int64Converter((Long value, StrictJsonWriter writer) -> writer.writeNumber(value.toString())).build();

    public JacksonCodec(ObjectMapper bsonObjectMapper, CodecRegistry codecRegistry, Class<T> type) {
        this.bsonObjectMapper = bsonObjectMapper;
        this.rawBsonDocumentCodec = codecRegistry.get(RawBsonDocument.class);
        this.codecRegistry = codecRegistry;
        this.type = type;
    }

    @Override
    public T decode(BsonReader reader, DecoderContext decoderContext) {
        try {
            // Reads the whole current document, so the reader must be positioned at a document.
            RawBsonDocument document = rawBsonDocumentCodec.decode(reader, decoderContext);
            // Uses the int64 settings so that 64-bit fields reach Jackson as plain numbers rather
            // than wrapper objects.
            return bsonObjectMapper.readValue(document.toJson(settings), type);
        } catch (IOException e) {
            logger.error("Can't parse value from JSON {}", e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void encode(BsonWriter writer, T value, EncoderContext encoderContext) {
        String data;
        try {
            data = bsonObjectMapper.writeValueAsString(value);
        } catch (IOException e) {
            logger.error("Can't parse value {} to JSON {}", value, e.getMessage());
            throw new UncheckedIOException(e);
        }
        // The JsonReader is only used to peek at the first token's BSON type and, for scalars, to
        // read that value.
        try (JsonReader jsonReader = new JsonReader(data)) {
            BsonType bsonType = jsonReader.readBsonType();
            if (bsonType.isContainer()) {
                // The JSON text is parsed a second time as a raw document and written through the
                // registry's raw-document codec.
                rawBsonDocumentCodec.encode(writer, RawBsonDocument.parse(data), encoderContext);
            } else {
                // For example, a value that Jackson serializes as a JSON string gives STRING here
                // and is decoded to a BsonString.
                BsonValue bsonValue = readValue(bsonType, jsonReader, DecoderContext.builder()
                        .build());
                // Raw Codec type because the BsonValue subclass is only known at runtime.
                Codec codec = codecRegistry.get(bsonValue.getClass());
                encoderContext.encodeWithChildContext(codec, writer, bsonValue);
            }
        }
    }

    /**
     * Maps the BSON type to its BsonValue class and decodes one value with that class's registry
     * codec.
     */
    private BsonValue readValue(final BsonType bsonType, final BsonReader reader, final DecoderContext decoderContext) {
        return codecRegistry.get(BsonValueCodecProvider.getClassForBsonType(bsonType))
                .decode(reader, decoderContext);
    }

    @Override
    public Class<T> getEncoderClass() {
        return type;
    }
}
