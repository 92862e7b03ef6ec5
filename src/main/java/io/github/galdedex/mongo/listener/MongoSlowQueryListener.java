/*
 * Logs MongoDB commands whose run time exceeds a threshold in milliseconds. commandStarted stores
 * a copy of each command keyed by request id, and commandSucceeded or commandFailed removes that
 * entry, so the map holds only commands still in flight. On success, the elapsed time is compared
 * with the threshold, and the stored command is rendered as indented JSON for a warning.
 */
package io.github.galdedex.mongo.listener;

import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.json.JsonWriterSettings;
import org.bson.json.StrictJsonWriter;

public class MongoSlowQueryListener implements CommandListener {

    private static final long MILLIS_PER_SECOND = 1000L;
    private static final Logger logger = LogManager.getLogger();
    /**
     * Binary values are written as JSON null, so binary payloads never appear in the logged
     * command text.
     */
    private static final JsonWriterSettings SETTINGS = JsonWriterSettings
            .builder()
            .binaryConverter((BsonBinary value, StrictJsonWriter writer) -> writer.writeNull())
            .indent(true).build();

    private final long slowQueryThresholdMillis;
    /**
     * A concurrent map lets start and finish events for different requests update it without
     * external locking.
     */
    private final Map<Integer, BsonDocument> queries = new ConcurrentHashMap<>();

    public MongoSlowQueryListener(long slowQueryThresholdMillis) {
        this.slowQueryThresholdMillis = slowQueryThresholdMillis;
    }

    @Override
    public void commandStarted(CommandStartedEvent event) {
        // The command is cloned, so later changes to the event's document cannot alter the stored
        // copy.
        queries.put(event.getRequestId(), event.getCommand().clone());
    }

    @Override
    public void commandSucceeded(CommandSucceededEvent event) {
        BsonDocument document = queries.remove(event.getRequestId());
        long executionTime = event.getElapsedTime(TimeUnit.MILLISECONDS);
        // The time is split only for the message. For example, 2345 ms becomes 2 seconds and 345
        // milliseconds.
        long seconds = executionTime / MILLIS_PER_SECOND;
        long milliseconds = executionTime % MILLIS_PER_SECOND;

        // The comparison is strict, so a command taking exactly the threshold is not logged. A
        // command with no stored start entry is also skipped.
        if (executionTime > slowQueryThresholdMillis && document != null) {
            String rendered = renderCommand(event, document);
            logger.warn("Slow MONGO query [{} seconds {} milliseconds ].\nUse Explain to optimize rows in query: {}", seconds, milliseconds, rendered);
            // The same rendered JSON is logged again at debug level.
            logger.debug(rendered);
        }
    }

    @Override
    public void commandFailed(CommandFailedEvent event) {
        queries.remove(event.getRequestId());
    }

    /**
     * If rendering throws, a minimal JSON fragment naming only the command is returned, so the
     * slow-query warning is still written.
     */
    private String renderCommand(CommandSucceededEvent event, BsonDocument document) {
        try {
            return document.toJson(SETTINGS);
        } catch (Exception e) {
            logger.warn("Error serialization for {}, {}", document.getClass(), e.getMessage());
            return "{ \"command\": \"" + event.getCommandName() + "\"}";
        }
    }

}
