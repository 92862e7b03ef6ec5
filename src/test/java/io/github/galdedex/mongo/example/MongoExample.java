/*
 * Runnable example and shared fixture. main starts an in-memory server and builds settings that
 * put the driver's default codec registry ahead of a Jackson codec backed by MongoModule. It
 * writes Account objects through that codec and one Document with BSON dates through the driver's
 * Document codec. It then reads every document back as Account and logs each one, followed by the
 * tracer's finished spans. The tests reuse startServer and settings, passing the bound port and a
 * tracer or null.
 */
package io.github.galdedex.mongo.example;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.AsynchronousSocketChannelStreamFactoryFactory;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.github.galdedex.mongo.builder.DefaultMongoBuilder;
import io.github.galdedex.mongo.builder.TraceableMongoBuilder;
import io.github.galdedex.mongo.listener.MongoSlowQueryListener;
import io.github.galdedex.mongo.module.MongoModule;
import io.github.galdedex.mongo.producer.MongoAddressProducer;
import io.github.galdedex.mongo.producer.MongoCredentialsProducer;
import io.github.galdedex.mongo.provider.JacksonCodecProvider;
import io.opentracing.Tracer;
import io.opentracing.mock.MockTracer;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.types.ObjectId;

/**
 * Joins the library's parts as a service would, against an in-memory server: {@code mvn -q test-compile exec:java}
 *
 */
public class MongoExample {

    private static final Logger logger = LogManager.getLogger();

    public static void main(String[] args) {
        MongoServer server = startServer();
        // MockTracer keeps finished spans in memory, so they can still be listed after the client
        // is closed.
        MockTracer tracer = new MockTracer();
        // The in-memory server has no authentication, so these credentials are only shown, not applied
        logger.info("[MONGO] - Credentials from config: {}", MongoCredentialsProducer.produceCredentials(List.of("reporter:reports@secret")));
        // The port comes from the bound server; the client closes before finally shuts the server
        // down.
        try (MongoClient client = MongoClients.create(settings(server.getLocalAddress().getPort(), tracer))) {
            MongoDatabase database = client.getDatabase("example");
            // Ada's balance of 5_000_000_000 is past int range, which is why balance is a long;
            // birthday and lastLogin stay null on both objects because the constructor never sets
            // them.
            database.getCollection("accounts", Account.class).insertMany(List.of(
                    new Account(new ObjectId(), "Ada", 5_000_000_000L), new Account(new ObjectId(), "Bob", 42L)));
            // Stored with BSON dates, as another writer would: MongoModule reads dates but writes none
            database.getCollection("accounts").insertOne(new Document("_id", new ObjectId()).append("name", "Cleo")
                    .append("balance", 7L).append("birthday", Date.from(Instant.parse("1966-03-14T00:00:00Z")))
                    .append("lastLogin", Date.from(Instant.parse("2024-05-01T09:30:00Z"))));
            // Reads all three documents, so Cleo's BSON dates arrive in the LocalDate and
            // LocalDateTime fields while Ada and Bob show null dates.
            database.getCollection("accounts", Account.class).find().forEach(account -> logger.info("[MONGO] - Read {}", account));
        } finally {
            server.shutdown();
        }
        // Logged after the client is closed; each span shows the command name and its tags.
        tracer.finishedSpans().forEach(span -> logger.info("[MONGO] - Finished span {} {}", span.operationName(), span.tags()));
    }

    /**
     * mongo-java-server with its in-memory backend stands in for a MongoDB server
     */
    public static MongoServer startServer() {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 lets the operating system choose a free port; callers read it back through
        // getLocalAddress.
        server.bind("127.0.0.1", 0);
        return server;
    }

    public static MongoClientSettings settings(int port, Tracer tracer) {
        // MongoModule supplies the ObjectId and date handling the Jackson codec relies on when
        // mapping Account.
        ObjectMapper mapper = new ObjectMapper().registerModule(new MongoModule());
        return new TraceableMongoBuilder(new DefaultMongoBuilder(), tracer)
                .withCodecRegistry(CodecRegistries.fromRegistries(MongoClientSettings.getDefaultCodecRegistry(),
                        CodecRegistries.fromProviders(new JacksonCodecProvider(mapper))))
                .withConnectionPoolSettings(ConnectionPoolSettings.builder().maxSize(10).build())
                .withClusterSettings(ClusterSettings.builder()
                        .hosts(MongoAddressProducer.produceAddresses(List.of("127.0.0.1:" + port))).build())
                .withStreamFactoryFactory(AsynchronousSocketChannelStreamFactoryFactory.builder().build())
                .withCommandListener(new MongoSlowQueryListener(0))
                .build();
    }

    /**
     * A plain Java object, stored and loaded through the Jackson codec
     */
    public static class Account {
        /**
         * Maps the field to the _id key, so the ObjectId becomes the document id; JacksonCodecTest
         * checks that it is stored as a BSON ObjectId.
         */
        @JsonProperty("_id")
        public ObjectId id;
        public String name;
        public long balance;
        /**
         * Filled only from documents holding BSON dates, which are read at UTC and cut to the
         * date.
         */
        public LocalDate birthday;
        public LocalDateTime lastLogin;

        /**
         * No-argument constructor for Jackson to create an instance before setting the public
         * fields on reads.
         */
        public Account() {
        }

        public Account(ObjectId id, String name, long balance) {
            this.id = id;
            this.name = name;
            this.balance = balance;
        }

        @Override
        public String toString() {
            return "Account{id=" + id + ", name=" + name + ", balance=" + balance + ", birthday=" + birthday + ", lastLogin=" + lastLogin + "}";
        }
    }
}
