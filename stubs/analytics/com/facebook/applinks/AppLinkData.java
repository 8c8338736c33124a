// Stands in for the Facebook SDK's app link data: there is never a deferred app link.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import org.json.JSONObject;

public final class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        // Calls back at once, on the caller's thread, with null; the SDK fetches in the
        // background.
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Bundle getArgumentBundle() {
        return null;
    }

    public JSONObject getAppLinkData() {
        return null;
    }

    public String getPromotionCode() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public Bundle getRefererData() {
        return null;
    }

    public Uri getTargetUri() {
        return null;
    }
}
