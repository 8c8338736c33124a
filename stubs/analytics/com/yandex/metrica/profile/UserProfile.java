// Stands in for Yandex Metrica's user profile: keeps nothing.
package com.yandex.metrica.profile;

public final class UserProfile {
    private UserProfile() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder apply(Attribute update) {
            return this;
        }

        public UserProfile build() {
            return new UserProfile();
        }
    }
}
