/*
 * All tests share one in-memory server and client, opened before the first test and closed after
 * the last, and each test writes to its own collection. Values are written through one codec and
 * read back either as Account or as a raw BsonDocument, which shows the BSON types actually
 * stored.
 */
package io.github.galdedex.mongo.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import io.github.galdedex.mongo.example.MongoExample;
import io.github.galdedex.mongo.example.MongoExample.Account;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Currency;
import java.util.Date;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs JacksonCodecProvider, with MongoModule in its ObjectMapper, through a client against the in-memory server
 */
class JacksonCodecTest {

    private static MongoServer server;
    private static MongoClient client;
    private static MongoDatabase database;

    @BeforeAll
    static void connect() {
        server = MongoExample.startServer();
        // A null tracer, so the client runs without tracing.
        client = MongoClients.create(MongoExample.settings(server.getLocalAddress().getPort(), null));
        database = client.getDatabase("test");
    }

    @AfterAll
    static void disconnect() {
        // The client is closed before the server shuts down.
        client.close();
        server.shutdown();
    }

    @Test
    void storesAndLoadsPlainObjects() {
        Account account = new Account(new ObjectId(), "Ada", 5_000_000_000L);
        MongoCollection<Account> accounts = database.getCollection("plain", Account.class);
        accounts.insertOne(account);
        Account loaded = accounts.find().first();

        assertEquals(account.id, loaded.id);
        assertEquals(account.name, loaded.name);
        assertEquals(account.balance, loaded.balance);
        // Reading the same document raw shows _id stored as a BSON ObjectId, not as a nested $oid
        // document.
        assertEquals(new BsonObjectId(account.id), database.getCollection("plain", BsonDocument.class).find().first().get("_id"));
    }

    @Test
    void readsBsonDatesIntoLocalDateFields() {
        // Written through the Document codec with real BSON dates, as another writer would store
        // them.
        database.getCollection("dated").insertOne(new Document("_id", new ObjectId()).append("name", "Cleo").append("balance", 7L)
                .append("birthday", Date.from(Instant.parse("1966-03-14T23:30:00Z")))
                .append("lastLogin", Date.from(Instant.parse("2024-05-01T09:30:00.250Z"))));
        Account loaded = database.getCollection("dated", Account.class).find().first();

        assertEquals(LocalDate.of(1966, 3, 14), loaded.birthday);
        // The .250 fraction of a second is expected to survive as 250_000_000 nanoseconds.
        assertEquals(LocalDateTime.of(2024, 5, 1, 9, 30, 0, 250_000_000), loaded.lastLogin);
    }

    @Test
    void encodesASingleValueAsThatBsonValue() {
        // The Document goes to the default codec, which has none for Currency, so that field falls
        // through to the Jackson codec and is expected to be stored as the BSON string EUR rather
        // than as an object.
        database.getCollection("single").insertOne(new Document("currency", Currency.getInstance("EUR")));

        assertEquals(new BsonString("EUR"), database.getCollection("single", BsonDocument.class).find().first().get("currency"));
    }
}
