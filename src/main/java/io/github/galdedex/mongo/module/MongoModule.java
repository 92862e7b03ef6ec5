/*
 * A Jackson module that supplies custom serializers and deserializers for BSON ObjectId and for
 * LocalDate and LocalDateTime. setupModule gives Jackson two lookup objects. Jackson asks them for
 * a handler per type, and they return a custom one for matching types or defer to the base class.
 * The base class returns null, which lets Jackson fall back to its other handlers.
 */
package io.github.galdedex.mongo.module;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.ser.Serializers;

import io.github.galdedex.mongo.deserializer.LocalDateJsonDeserializer;
import io.github.galdedex.mongo.deserializer.LocalDateTimeJsonDeserializer;
import io.github.galdedex.mongo.deserializer.ObjectIdDeserializer;
import io.github.galdedex.mongo.serializer.ObjectIdSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.bson.types.ObjectId;

public class MongoModule extends com.fasterxml.jackson.databind.Module {
    
    @Override
    public String getModuleName() {
        return "mongo";
    }

    @Override
    public Version version() {
        // No version number is reported, so Jackson treats the module as unversioned.
        return Version.unknownVersion();
    }

    @Override
    public void setupModule(SetupContext context) {
        context.addSerializers(new MongoSerializers());
        context.addDeserializers(new MongoDeserializers());
    }

    /**
     * Only ObjectId and its subclasses get a custom serializer here. Dates are serialized by
     * whatever else Jackson has registered.
     */
    private static class MongoSerializers extends Serializers.Base {
        @Override
        public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type, BeanDescription beanDescription) {
            Class<?> rawClass = type.getRawClass();
            // isAssignableFrom matches ObjectId and any subclass, and each lookup creates a new
            // serializer instance.
            return ObjectId.class.isAssignableFrom(rawClass) ? new ObjectIdSerializer() : super.findSerializer(config, type, beanDescription);
        }
    }

    private static class MongoDeserializers extends Deserializers.Base {
        @Override
        public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config, BeanDescription beanDesc) throws JsonMappingException {
            Class<?> rawClass = type.getRawClass();
            if (ObjectId.class.isAssignableFrom(rawClass)) {
                return new ObjectIdDeserializer();
            } else if (LocalDate.class.isAssignableFrom(rawClass)) {
                return new LocalDateJsonDeserializer();
            } else if (LocalDateTime.class.isAssignableFrom(rawClass)) {
                return new LocalDateTimeJsonDeserializer();
            } else {
                return super.findBeanDeserializer(type, config, beanDesc);
            }
        }
    }
}
