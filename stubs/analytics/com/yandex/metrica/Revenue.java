// Stands in for Yandex Metrica's revenue report: keeps nothing.
package com.yandex.metrica;

import java.util.Currency;

public final class Revenue {
    private Revenue() {
    }

    public static Builder newBuilderWithMicros(long priceMicros, Currency currency) {
        return new Builder();
    }

    public static final class Builder {
        public Builder withProductID(String productId) {
            return this;
        }

        public Builder withQuantity(Integer quantity) {
            return this;
        }

        public Builder withReceipt(Receipt receipt) {
            return this;
        }

        public Builder withPayload(String payload) {
            return this;
        }

        /**
         * Builds a Revenue holding none of the values given to the builder, unlike the SDK's,
         * which carries them.
         */
        public Revenue build() {
            return new Revenue();
        }
    }

    public static final class Receipt {
        private Receipt() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder withData(String data) {
                return this;
            }

            public Builder withSignature(String signature) {
                return this;
            }

            public Receipt build() {
                return new Receipt();
            }
        }
    }
}
