/*
 * Builds the form-encoded body of the kubi to game coin exchange. The uid and session id are read
 * from LoginManager when the body is built, so it carries whoever is logged in at that moment.
 */
package com.bridetra.platform.request;

import android.net.Uri;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.login.LoginManager;

/**
 * Body (form-encoded) of the kubi to game coin exchange, for the user logged in now.
 */
public class RequestBuilder {
    private static RequestBuilder instance;

    public static synchronized RequestBuilder getInstance() {
        if (instance == null) {
            instance = new RequestBuilder();
        }
        return instance;
    }

    public String buildExchangeRequest(String cpOrderId, String kubi, String amount, String extra) {
        // Keys appear in append order: appid, uid, sessionid, cpOrderId, kubi, amount, extra, each
        // value percent-encoded by Uri.Builder.
        return new Uri.Builder().appendQueryParameter("appid", DkPlatform.getInstance().getSettings().getmAppid())
                .appendQueryParameter("uid", LoginManager.getInstance().getUid())
                .appendQueryParameter("sessionid", LoginManager.getInstance().getSessionId())
                .appendQueryParameter("cpOrderId", cpOrderId)
                .appendQueryParameter("kubi", kubi)
                .appendQueryParameter("amount", amount)
                .appendQueryParameter("extra", extra).build().getEncodedQuery();
    }
}
