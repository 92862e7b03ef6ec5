/*
 * Turns host strings into driver ServerAddress objects, one per input string, in the same order.
 */
package io.github.galdedex.mongo.producer;

import com.mongodb.ServerAddress;

import java.util.List;
import java.util.stream.Collectors;

public class MongoAddressProducer {

    /**
     * Throws so the utility class cannot be instantiated, even through reflection.
     */
    private MongoAddressProducer() {
        throw new IllegalArgumentException("[MONGO] - Can't produce address");
    }

    public static List<ServerAddress> produceAddresses(List<String> addresses) {
        return addresses.stream()
                .map(ServerAddress::new)
                .collect(Collectors.toList());
    }
}
