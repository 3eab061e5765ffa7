/*
 * Static string helpers for log output: formatting that skips work when there are no arguments,
 * empty checks, expiry rendering as epoch seconds, and masking of raw values so that only a hash
 * or a tail is shown.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

final class StringUtils {

    private static final int MIN_CRUNCHABLE_LENGTH = 16;
    private static final int NUM_CRUNCH_TAIL_CHARS = 12;

    @NonNull private static final String OBFUSCATE_ABSENT = "<absent>";
    @NonNull private static final String OBFUSCATE_ELLIPSIS = "...";

    @AnyThread
    @NonNull
    public static String expiryTimeToEpochSecs(@Nullable final ExpiryTime expiryTime) {
        return expiryTime != null ? String.valueOf(expiryTime.toEpochSecs()) : "<none>";
    }

    @AnyThread
    @NonNull
    public static String format(@NonNull final String format, final Object... args) {
        // Returns the format string untouched when no arguments are given. A message containing a
        // literal % is therefore returned as is instead of being parsed.
        return args != null && args.length > 0
            ? String.format(Locale.getDefault(), format, args)
            : format;
    }

    public static boolean isEmpty(@Nullable final String string) {
        return TextUtils.isEmpty(string);
    }

    public static boolean isNonEmpty(@Nullable final String string) {
        return !isEmpty(string);
    }

    @AnyThread
    @NonNull
    public static String obfuscate(@Nullable final String raw) {
        // Null or empty gives <absent>. Fewer than 16 characters gives # plus the low 32 bits of a
        // 64-bit hash in 8 hex digits. Otherwise the result is ... plus the last 12 characters: a
        // 20-character value keeps only characters 9 through 20.
        if (raw == null || raw.isEmpty()) {
            return OBFUSCATE_ABSENT;
        }
        else if (raw.length() < MIN_CRUNCHABLE_LENGTH) {
            // Short values are shown only as a hash.
            return String.format(Locale.ROOT, "#%08x", (int) HashUtils.computeStableHash64(raw));
        }
        else {
            return OBFUSCATE_ELLIPSIS + raw.substring(raw.length() - NUM_CRUNCH_TAIL_CHARS);
        }
    }

    @AnyThread
    @NonNull
    public static String obfuscateForRelease(@Nullable final String raw) {
        return obfuscate(raw);
    }

}
