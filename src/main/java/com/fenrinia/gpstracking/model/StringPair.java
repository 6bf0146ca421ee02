package com.fenrinia.gpstracking.model;

/**
 * A pair of strings.
 */
public final class StringPair {

    private String first;
    private String second;

    /**
     * Values are set only here. There are no setters, and either value may be null.
     */
    public StringPair(String firstParam, String secondParam) {
        this.first = firstParam;
        this.second = secondParam;
    }

    public final String getSecond() {
        return second;
    }

    public final String getFirst() {
        return first;
    }


}
