// Stands in for Yandex Metrica's profile attributes: each call gives an update that keeps nothing.
package com.yandex.metrica.profile;

public final class Attribute {
    private Attribute() {
    }

    public static Attribute customString(String key) {
        return new Attribute();
    }

    public static Attribute customNumber(String key) {
        return new Attribute();
    }

    public static Attribute customCounter(String key) {
        return new Attribute();
    }

    public Attribute withValue(String value) {
        return this;
    }

    public Attribute withValue(double value) {
        return this;
    }

    public Attribute withDelta(double delta) {
        return this;
    }
}
