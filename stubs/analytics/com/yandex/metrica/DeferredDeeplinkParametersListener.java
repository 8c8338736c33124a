// Stands in for Yandex Metrica's deferred deep link listener.
package com.yandex.metrica;

import java.util.Map;

public interface DeferredDeeplinkParametersListener {
    enum Error { NO_REFERRER }

    void onParametersLoaded(Map<String, String> parameters);

    void onError(Error error, String referrer);
}
