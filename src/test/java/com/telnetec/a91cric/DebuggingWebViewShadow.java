package com.telnetec.a91cric;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping what the app passes to setWebContentsDebuggingEnabled, which it drops. */
@Implements(WebView.class)
public class DebuggingWebViewShadow extends ShadowWebView {
    /**
     * Boxed, so null means setWebContentsDebuggingEnabled was never called.
     */
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
