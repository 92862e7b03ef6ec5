/*
 * Parses credential strings into MongoCredential objects. Null or empty entries are skipped, and
 * any string that does not split into exactly three non-empty parts is rejected.
 */
package io.github.galdedex.mongo.producer;

import com.google.common.base.Strings;
import com.mongodb.MongoCredential;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MongoCredentialsProducer {

    private MongoCredentialsProducer() {
        // do nothing
    }

    public static List<MongoCredential> produceCredentials(List<String> credentials) {
        return credentials
                .stream()
                .filter(it -> !Strings.isNullOrEmpty(it))
                .map(MongoCredentialsProducer::produceCredential)
                .collect(Collectors.toList());
    }

    private static MongoCredential produceCredential(String rawCredentials) {
        // '@' and ':' are interchangeable separators, and empty pieces are dropped. For example,
        // "alice@admin:secret" and "alice:admin:secret" both give [alice, admin, secret]. A
        // password containing either character yields more than three parts and is rejected.
        List<String> credentials = Stream.of(rawCredentials.split("[@:]"))
                .filter(s -> !Strings.isNullOrEmpty(s))
                .collect(Collectors.toList());
        if (credentials.size() != 3) {
            throw new IllegalArgumentException("[MONGO] - Wrong credentials amount");
        }
        // createCredential takes the user name, the database, then the password, so the three
        // parts are read in that order.
        return MongoCredential.createCredential(credentials.get(0), credentials.get(1), credentials.get(2).toCharArray());
    }
}
