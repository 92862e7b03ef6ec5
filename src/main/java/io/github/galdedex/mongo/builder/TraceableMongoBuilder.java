/*
 * Wraps another MongoSettings builder and forwards every option to it, adding an OpenTracing
 * command listener at build time when a tracer was supplied. The delegate holds all option state,
 * and this wrapper keeps only the tracer. Setters return the wrapper rather than the delegate, so
 * a chain stays on the wrapper and its build still runs. That build is the only place the tracing
 * listener is attached, just before the delegate's own build.
 */
package io.github.galdedex.mongo.builder;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.StreamFactoryFactory;
import com.mongodb.event.CommandListener;

import io.github.galdedex.mongo.settings.MongoSettings;
import io.opentracing.Tracer;
import io.opentracing.contrib.mongo.common.TracingCommandListener;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.codecs.configuration.CodecRegistry;

/**
 * This builder is default builder, which has OpenTracing support via {@link io.opentracing.contrib.mongo.common.TracingCommandListener}.
 * Note that {@link io.opentracing.contrib.mongo.common.TracingCommandListener} will be applied to any settings object passed to this build
 *
 */
public class TraceableMongoBuilder implements MongoSettings {

    private static final Logger logger = LogManager.getLogger();
    private final Tracer tracer;
    private final MongoSettings delegate;

    /**
     * The delegate must not be null. The tracer may be null, and in that case build adds no
     * tracing listener.
     */
    public TraceableMongoBuilder(MongoSettings mongoSettings, Tracer tracer) {
        Objects.requireNonNull(mongoSettings, "Delegate MongoSettings should not be null");
        this.delegate = mongoSettings;
        this.tracer = tracer;
    }

    /**
     * With no delegate given, a fresh DefaultMongoBuilder holds the options.
     */
    public TraceableMongoBuilder(Tracer tracer) {
        this.delegate = new DefaultMongoBuilder();
        this.tracer = tracer;
    }

    @Override
    public TraceableMongoBuilder withCodecRegistry(CodecRegistry codecRegistry) {
        this.delegate.withCodecRegistry(codecRegistry);
        return this;
    }

    @Override
    public TraceableMongoBuilder withConnectionPoolSettings(ConnectionPoolSettings connectionPoolSettings) {
        this.delegate.withConnectionPoolSettings(connectionPoolSettings);
        return this;
    }

    @Override
    public TraceableMongoBuilder withClusterSettings(ClusterSettings clusterSettings) {
        this.delegate.withClusterSettings(clusterSettings);
        return this;
    }

    @Override
    public TraceableMongoBuilder withStreamFactoryFactory(StreamFactoryFactory streamFactoryFactory) {
        this.delegate.withStreamFactoryFactory(streamFactoryFactory);
        return this;
    }

    @Override
    public TraceableMongoBuilder withMongoCredential(MongoCredential mongoCredential) {
        this.delegate.withMongoCredential(mongoCredential);
        return this;
    }

    @Override
    public MongoSettings withCommandListener(CommandListener commandListener) {
        this.delegate.withCommandListener(commandListener);
        return this;
    }

    @Override
    public MongoClientSettings build() {
        if (tracer != null) {
            // Each call creates a new listener and adds it to the delegate. With a
            // DefaultMongoBuilder delegate, a second build therefore produces settings carrying
            // two tracing listeners.
            TracingCommandListener listener = new TracingCommandListener.Builder(tracer).build();
            // Added after any listeners set earlier, so it comes last in the delegate's listener
            // order.
            delegate.withCommandListener(listener);
            logger.info("Creating Mongo Client with Tracer");
        }
        return delegate.build();
    }
}
