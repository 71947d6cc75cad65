/*
 * Builds the form-encoded bodies of the update check and the activation report. Both start with
 * the appid from DkPlatform's settings, so DkPlatform.init must run first. A class with the same
 * simple name in the request package builds the exchange body, and the import decides which one is
 * used.
 */
package com.bridetra.platform.protocol;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.util.AppInfoUtil;

/**
 * Bodies (form-encoded) of the update check and the activation report.
 */
public class RequestBuilder {
    private static RequestBuilder instance;

    public static synchronized RequestBuilder getInstance() {
        if (instance == null) {
            instance = new RequestBuilder();
        }
        return instance;
    }

    private Uri.Builder newBody() {
        return new Uri.Builder().appendQueryParameter("appid", DkPlatform.getInstance().getSettings().getmAppid());
    }

    public String buildUpdateRequest(int versionCode, String channelId) {
        // getEncodedQuery gives the percent-encoded pairs joined by &, in append order:
        // versionCode 12 and channel ab give appid=…&versionCode=12&channelId=ab.
        return newBody().appendQueryParameter("versionCode", String.valueOf(versionCode))
                .appendQueryParameter("channelId", channelId).build().getEncodedQuery();
    }

    public String buildActivationRequest() {
        Context context = DkPlatform.getInstance().getApplicationContext();
        return newBody().appendQueryParameter("versionCode", String.valueOf(AppInfoUtil.getVersionCode(context)))
                .appendQueryParameter("channelId", AppInfoUtil.getChannelId(context))
                .appendQueryParameter("model", Build.MODEL).build().getEncodedQuery();
    }
}
