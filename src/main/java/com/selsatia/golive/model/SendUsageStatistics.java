package com.selsatia.golive.model;

/**
 * If accepted true then send information about application using, otherwise don't send it.
 */
public enum  SendUsageStatistics {
    NO_VALUE,
    ACCEPTED,
    NOT_ACCEPTED;

    /**
     * The int is an ordinal. Anything out of range gives NO_VALUE, and reordering the constants
     * changes the mapping.
     */
    public static SendUsageStatistics getEnumValue(int i) {
        SendUsageStatistics[] values = values();
        if (i < 0 || i >= values.length) {
            return NO_VALUE;
        }
        return values[i];
    }
}
