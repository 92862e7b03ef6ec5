/*
 * Checks that the builders pass their settings through to MongoClientSettings. One test fills a
 * DefaultMongoBuilder and compares the built result field by field. Another wraps a MockTracer in
 * a TraceableMongoBuilder and runs an insert against the in-memory server to see a finished span.
 * A third probes a null tracer and a null delegate. withEverySetting applies the same registry,
 * pool, cluster and stream factory in every test, so the tests differ only in builder, credential
 * and listeners.
 */
package io.github.galdedex.mongo.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.connection.AsynchronousSocketChannelStreamFactoryFactory;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.StreamFactoryFactory;
import com.mongodb.event.CommandListener;

import de.bwaldvogel.mongo.MongoServer;
import io.github.galdedex.mongo.example.MongoExample;
import io.github.galdedex.mongo.listener.MongoSlowQueryListener;
import io.github.galdedex.mongo.settings.MongoSettings;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.junit.jupiter.api.Test;

class MongoBuildersTest {

    private static final CodecRegistry REGISTRY = MongoClientSettings.getDefaultCodecRegistry();
    private static final StreamFactoryFactory STREAM_FACTORY_FACTORY = AsynchronousSocketChannelStreamFactoryFactory.builder().build();

    /**
     * The static REGISTRY and STREAM_FACTORY_FACTORY let tests check with assertSame that the very
     * same instances come back. The port lets the traced test point at the in-memory server, while
     * the other tests use 27018 and never connect.
     */
    private static MongoSettings withEverySetting(MongoSettings builder, int port) {
        return builder.withCodecRegistry(REGISTRY)
                .withConnectionPoolSettings(ConnectionPoolSettings.builder().maxSize(7).build())
                .withClusterSettings(ClusterSettings.builder().hosts(List.of(new ServerAddress("127.0.0.1", port))).build())
                .withStreamFactoryFactory(STREAM_FACTORY_FACTORY);
    }

    @Test
    void buildCarriesEverySettingCredentialAndListener() {
        MongoCredential credential = MongoCredential.createCredential("user", "orders", "secret".toCharArray());
        // Two listeners with different thresholds; the assertion below expects both to be kept, in
        // the order they were added.
        CommandListener first = new MongoSlowQueryListener(100);
        CommandListener second = new MongoSlowQueryListener(200);
        MongoClientSettings settings = withEverySetting(new DefaultMongoBuilder(), 27018)
                .withMongoCredential(credential)
                .withCommandListener(first)
                .withCommandListener(second)
                .build();

        assertSame(REGISTRY, settings.getCodecRegistry());
        assertEquals(7, settings.getConnectionPoolSettings().getMaxSize());
        assertEquals(List.of(new ServerAddress("127.0.0.1", 27018)), settings.getClusterSettings().getHosts());
        assertSame(STREAM_FACTORY_FACTORY, settings.getStreamFactoryFactory());
        assertEquals(credential, settings.getCredential());
        assertEquals(List.of(first, second), settings.getCommandListeners());
        // Without withMongoCredential the built settings are expected to carry no credential.
        assertNull(withEverySetting(new DefaultMongoBuilder(), 27018).build().getCredential());
        // An untouched DefaultMongoBuilder is expected to build settings equal to the driver's own
        // defaults.
        assertEquals(MongoClientSettings.builder().build(), new DefaultMongoBuilder().build());
    }

    @Test
    void tracedClientFinishesASpanForItsCommand() {
        // The server binds an ephemeral port, so the real port is read back from its local
        // address.
        MongoServer server = MongoExample.startServer();
        MockTracer tracer = new MockTracer();
        MongoClientSettings settings = withEverySetting(new TraceableMongoBuilder(tracer), server.getLocalAddress().getPort()).build();
        // try-with-resources closes the client before finally shuts the server down, and spans are
        // inspected only after both.
        try (MongoClient client = MongoClients.create(settings)) {
            client.getDatabase("test").getCollection("items").insertOne(new Document("name", "first"));
        } finally {
            server.shutdown();
        }

        // The finished span's operation name is expected to be the command name, insert.
        assertTrue(tracer.finishedSpans().stream().map(MockSpan::operationName).anyMatch("insert"::equals));
    }

    @Test
    void nullTracerAddsNoListenerAndNullDelegateIsRefused() {
        CommandListener listener = new MongoSlowQueryListener(100);
        // A null tracer inside TraceableMongoBuilder; the test expects only the listener added
        // here, so no tracing listener joins it.
        MongoClientSettings settings = withEverySetting(new TraceableMongoBuilder(new DefaultMongoBuilder(), null), 27018)
                .withCommandListener(listener)
                .build();

        assertEquals(List.of(listener), settings.getCommandListeners());
        // A null delegate is expected to fail at construction with exactly this
        // NullPointerException message.
        NullPointerException refused = assertThrows(NullPointerException.class, () -> new TraceableMongoBuilder(null, new MockTracer()));
        assertEquals("Delegate MongoSettings should not be null", refused.getMessage());
    }
}
