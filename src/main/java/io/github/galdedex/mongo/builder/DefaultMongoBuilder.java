/*
 * Collects optional MongoDB client options through chained setters and turns them into a
 * MongoClientSettings in build. Each setter stores one value and returns the same builder, so
 * calls may come in any order. Command listeners accumulate in a list, while every other option
 * keeps only the last value given. build copies only the options that were set into the driver's
 * builder and leaves the driver's defaults for the rest.
 */
package io.github.galdedex.mongo.builder;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.StreamFactoryFactory;
import com.mongodb.event.CommandListener;

import io.github.galdedex.mongo.settings.MongoSettings;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.configuration.CodecRegistry;

/**
 * Simple Mongo builder
 *
 */
public class DefaultMongoBuilder implements MongoSettings {

    /**
     * Listeners are only ever added, so calling build more than once registers the same listeners
     * on each resulting settings object.
     */
    private final List<CommandListener> commandListeners = new ArrayList<>();
    private CodecRegistry codecRegistry;
    private ConnectionPoolSettings connectionPoolSettings;
    private ClusterSettings clusterSettings;
    private StreamFactoryFactory streamFactoryFactory;
    private MongoCredential credential;

    @Override
    public DefaultMongoBuilder withCodecRegistry(CodecRegistry codecRegistry) {
        this.codecRegistry = codecRegistry;
        return this;
    }

    @Override
    public DefaultMongoBuilder withConnectionPoolSettings(ConnectionPoolSettings connectionPoolSettings) {
        this.connectionPoolSettings = connectionPoolSettings;
        return this;
    }

    @Override
    public DefaultMongoBuilder withClusterSettings(ClusterSettings clusterSettings) {
        this.clusterSettings = clusterSettings;
        return this;
    }

    @Override
    public DefaultMongoBuilder withStreamFactoryFactory(StreamFactoryFactory streamFactoryFactory) {
        this.streamFactoryFactory = streamFactoryFactory;
        return this;
    }

    @Override
    public DefaultMongoBuilder withMongoCredential(MongoCredential credential) {
        this.credential = credential;
        return this;
    }

    /**
     * The declared return type is MongoSettings, so a chain continued after this call sees only
     * the interface's methods.
     */
    @Override
    public MongoSettings withCommandListener(CommandListener commandListener) {
        this.commandListeners.add(commandListener);
        return this;
    }

    @Override
    public MongoClientSettings build() {
        MongoClientSettings.Builder mongoClientBuilder = MongoClientSettings.builder();
        // Listeners are registered on the driver builder in the order they were added here.
        this.commandListeners.forEach(mongoClientBuilder::addCommandListener);
        // Each null check skips an option that was never set, so the driver's own default is kept
        // instead of being overwritten with null.
        if (this.credential != null) {
            mongoClientBuilder.credential(credential);
        }
        if (this.codecRegistry != null) {
            mongoClientBuilder.codecRegistry(this.codecRegistry);
        }
        if (this.streamFactoryFactory != null) {
            mongoClientBuilder.streamFactoryFactory(this.streamFactoryFactory);
        }
        if (this.connectionPoolSettings != null) {
            // Pool and cluster settings are copied into the driver's nested builders through
            // applySettings, not swapped in as objects.
            mongoClientBuilder.applyToConnectionPoolSettings(poolBuilder -> poolBuilder.applySettings(this.connectionPoolSettings));
        }
        if (this.clusterSettings != null) {
            mongoClientBuilder.applyToClusterSettings(clusterBuilder -> clusterBuilder.applySettings(this.clusterSettings));
        }
        return mongoClientBuilder.build();
    }
}
