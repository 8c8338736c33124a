// Stands in for the Yandex Metrica analytics SDK: reports go nowhere, and there is never a
// deferred deep link.
package com.yandex.metrica;

import com.yandex.metrica.profile.UserProfile;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void reportEvent(String eventName, String jsonValue) {
    }

    public static void reportRevenue(Revenue revenue) {
    }

    public static void reportUserProfile(UserProfile profile) {
    }

    public static void requestDeferredDeeplinkParameters(DeferredDeeplinkParametersListener listener) {
        listener.onError(DeferredDeeplinkParametersListener.Error.NO_REFERRER, "no deferred deep link");
    }
}
