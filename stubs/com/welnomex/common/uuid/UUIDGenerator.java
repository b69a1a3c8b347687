/*
 * Stand-in for the maker's UUID library (com.welnomex.common.uuid.UUIDGenerator), which can't be had.
 * Hands out random UUIDs (java.util.UUID) and their hex form.
 */
package com.welnomex.common.uuid;

import java.util.UUID;

public class UUIDGenerator {
    private static final UUIDGenerator instance = new UUIDGenerator();

    public static UUIDGenerator getInstance() {
        return instance;
    }

    public UUID generateUUID() {
        return UUID.randomUUID();
    }

    public String generateHexRep(UUID uuid) {
        return uuid.toString().replace("-", "");
    }
}
