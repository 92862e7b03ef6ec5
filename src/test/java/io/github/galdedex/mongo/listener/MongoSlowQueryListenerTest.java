/*
 * Drives MongoSlowQueryListener directly with hand-built driver events and collects its WARN
 * messages through a log4j appender on the listener's own logger. Each test pairs a started event
 * with a succeeded or failed event through the request id. The appender is started and attached
 * before each test and removed after it, so one test's warnings never reach another's list.
 */
package io.github.galdedex.mongo.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterId;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ServerId;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MongoSlowQueryListenerTest {

    private static final ConnectionDescription CONNECTION = new ConnectionDescription(new ServerId(new ClusterId(), new ServerAddress()));
    /**
     * The binary token field lets the test check how binary values appear in the warning; it is
     * expected to show as null.
     */
    private static final BsonDocument COMMAND = new BsonDocument("find", new BsonString("items"))
            .append("token", new BsonBinary(new byte[] {1, 2}));

    /**
     * Threshold of 100 ms; a command taking exactly 100 ms is not logged, so only longer ones are.
     */
    private final MongoSlowQueryListener listener = new MongoSlowQueryListener(100);
    private final List<String> warnings = new ArrayList<>();
    /**
     * Cast to the log4j core Logger, whose addAppender lets the test attach the capturing appender
     * directly.
     */
    private final Logger logger = (Logger) LogManager.getLogger(MongoSlowQueryListener.class);
    private final AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            // Only WARN events are kept, so any other level the listener logs is ignored.
            if (event.getLevel() == Level.WARN) {
                warnings.add(event.getMessage().getFormattedMessage());
            }
        }
    };

    @BeforeEach
    void capture() {
        // log4j core only passes events to a started appender, so it is started before being
        // attached.
        appender.start();
        logger.addAppender(appender);
    }

    @AfterEach
    void release() {
        logger.removeAppender(appender);
    }

    /**
     * Sends a started and a succeeded event sharing one request id; succeeded converts the elapsed
     * milliseconds to nanoseconds for the event.
     */
    private void run(int requestId, long elapsedMillis) {
        listener.commandStarted(started(requestId));
        listener.commandSucceeded(succeeded(requestId, elapsedMillis));
    }

    private static CommandStartedEvent started(int requestId) {
        return new CommandStartedEvent(null, 1L, requestId, CONNECTION, "test", "find", COMMAND);
    }

    private static CommandSucceededEvent succeeded(int requestId, long elapsedMillis) {
        return new CommandSucceededEvent(null, 1L, requestId, CONNECTION, "test", "find", new BsonDocument(), TimeUnit.MILLISECONDS.toNanos(elapsedMillis));
    }

    @Test
    void logsOnlyCommandsOverTheThreshold() {
        // 1_250 ms is over the threshold and is expected to render as "1 seconds 250
        // milliseconds"; 100 ms only equals it and adds no warning.
        run(1, 1_250);
        run(2, 100);

        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).startsWith("Slow MONGO query [1 seconds 250 milliseconds ]"), warnings.get(0));
        assertTrue(warnings.get(0).contains("\"token\": null"), warnings.get(0));
    }

    @Test
    void logsTheCommandAsItWasWhenStarted() {
        BsonDocument command = new BsonDocument("find", new BsonString("items"));
        // The warning must show "items", so the listener has to keep its own copy of the command
        // when it starts, not a reference to the live document.
        listener.commandStarted(new CommandStartedEvent(null, 1L, 4, CONNECTION, "test", "find", command));
        // the driver reuses the command's buffer once commandStarted returns
        command.put("find", new BsonString("other"));
        listener.commandSucceeded(succeeded(4, 1_250));

        assertTrue(warnings.get(0).contains("\"find\": \"items\""), warnings.get(0));
    }

    @Test
    void forgetsAFailedCommand() {
        listener.commandStarted(started(3));
        // The failed event for request 3 drops its start, so the later success under the same id
        // logs nothing even at 1_250 ms.
        listener.commandFailed(new CommandFailedEvent(null, 1L, 3, CONNECTION, "test", "find", 0L, new MongoException("failed")));
        listener.commandSucceeded(succeeded(3, 1_250));

        assertEquals(List.of(), warnings);
    }
}
