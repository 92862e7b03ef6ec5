/*
 * Checks the static producers that turn configuration strings into driver objects: host entries
 * with or without a port become ServerAddress values, and user:database@password entries become
 * MongoCredential values.
 */
package io.github.galdedex.mongo.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.List;

import org.junit.jupiter.api.Test;

class MongoProducersTest {

    @Test
    void producesAddressesWithDefaultPort() {
        // "db2" carries no port and is expected to get 27017.
        assertEquals(List.of(new ServerAddress("db1", 27018), new ServerAddress("db2", 27017)),
                MongoAddressProducer.produceAddresses(List.of("db1:27018", "db2")));
    }

    @Test
    void producesCredentialsSkippingEmptyEntries() {
        // The empty entry is skipped rather than rejected.
        assertEquals(List.of(MongoCredential.createCredential("user", "orders", "secret".toCharArray())),
                MongoCredentialsProducer.produceCredentials(List.of("user:orders@secret", "")));
    }

    @Test
    void refusesCredentialsOfAnotherPartCount() {
        // An entry without its @password part is refused with this message.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> MongoCredentialsProducer.produceCredentials(List.of("user:orders")));
        assertEquals("[MONGO] - Wrong credentials amount", refused.getMessage());
    }
}
