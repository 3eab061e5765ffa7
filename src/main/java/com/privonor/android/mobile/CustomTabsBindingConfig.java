/*
 * Holds the settings for CustomTabsBinding, currently the list of URLs to warm up on each new
 * session. Configs are derived through withWarmupUrls, starting from a default with an empty list.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

@AnyThread
final class CustomTabsBindingConfig {
    @NonNull
    private final static CustomTabsBindingConfig DEFAULT = new CustomTabsBindingConfig(
            Collections.emptyList());

    @NonNull
    public static CustomTabsBindingConfig getDefault() {
        return DEFAULT;
    }

    @NonNull
    private final List<Uri> warmupUrls;

    private CustomTabsBindingConfig(@NonNull List<Uri> warmupUrls) {
        this.warmupUrls = warmupUrls;
    }

    @NonNull
    public List<Uri> getWarmupUrls() {
        return warmupUrls;
    }

    @NonNull
    public CustomTabsBindingConfig withWarmupUrls(@NonNull List<Uri> warmupUrls) {
        // Returns a new config holding a copy of the given list and leaves the receiver unchanged.
        return new CustomTabsBindingConfig(ImmutableLists.copyOf(warmupUrls));
    }
}
