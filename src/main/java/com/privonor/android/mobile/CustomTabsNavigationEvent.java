/*
 * Converts raw Custom Tabs callback codes into typed navigation events. Each event carries the
 * navigation URL taken from the callback extras, if any. Unrecognized codes are logged and produce
 * no event instead of failing. The constructors are private, so the factory method is the only way
 * to create events, and callers tell events apart by their subtype.
 */
package com.privonor.android.mobile;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsCallback;

import java.util.Optional;
import java.util.function.Function;

abstract class CustomTabsNavigationEvent {

    /**
     * The extras key whose string value becomes the event's URL.
     */
    private static final String EXTRA_NAVIGATION_URL = "android.support.customtabs.extra.URL";

    @NonNull
    static Maybe<CustomTabsNavigationEvent> fromCustomTabsCallbackEvent(
            int callbackEventCode,
            @Nullable Bundle extras
    ) {
        // Picks a constructor per code so that the URL lookup below is written only once; the null
        // default marks an unrecognized code.
        final Function<String, CustomTabsNavigationEvent> constructor;
        switch (callbackEventCode) {
            case CustomTabsCallback.NAVIGATION_STARTED:
                constructor = LoadingStarted::new;
                break;
            case CustomTabsCallback.NAVIGATION_FINISHED:
                constructor = LoadingFinished::new;
                break;
            case CustomTabsCallback.NAVIGATION_FAILED:
                constructor = LoadingFailed::new;
                break;
            case CustomTabsCallback.NAVIGATION_ABORTED:
                constructor = LoadingAborted::new;
                break;
            case CustomTabsCallback.TAB_SHOWN:
                constructor = Shown::new;
                break;
            case CustomTabsCallback.TAB_HIDDEN:
                constructor = Hidden::new;
                break;
            default:
                constructor = null;
        }

        if (constructor == null) {
            Logger.warnD(
                    "[CustomTabsNavigationEvent] Unrecognized custom tabs callback event: %d",
                    callbackEventCode
            );
            return Maybe.none();
        }

        return Maybe.of(
                constructor.apply(extras != null ? extras.getString(EXTRA_NAVIGATION_URL) : null)
        );
    }

    @Nullable
    private final String url;

    @NonNull
    public Optional<String> getUrl() {
        // An empty URL is reported as absent, exactly like a missing one, so callers only ever get
        // a non-empty value.
        return url == null || url.isEmpty()
                ? Optional.empty()
                : Optional.of(this.url);
    }

    private CustomTabsNavigationEvent(@Nullable String url) {
        this.url = url;
    }

    public static final class LoadingStarted extends CustomTabsNavigationEvent {
        private LoadingStarted(@Nullable String url) {
            super(url);
        }
    }

    public static final class LoadingFinished extends CustomTabsNavigationEvent {
        private LoadingFinished(@Nullable String url) {
            super(url);
        }
    }

    public static final class LoadingFailed extends CustomTabsNavigationEvent {
        private LoadingFailed(@Nullable String url) {
            super(url);
        }
    }

    public static final class LoadingAborted extends CustomTabsNavigationEvent {
        private LoadingAborted(@Nullable String url) {
            super(url);
        }
    }

    public static final class Shown extends CustomTabsNavigationEvent {
        private Shown(@Nullable String url) {
            super(url);
        }
    }

    public static final class Hidden extends CustomTabsNavigationEvent {
        private Hidden(@Nullable String url) {
            super(url);
        }
    }
}
