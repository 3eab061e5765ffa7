/*
 * Shows native alert dialogs for Unity and forwards button and link taps back to it through
 * UnitySendMessage. A single static currentAlert tracks the open dialog. Both show methods return
 * immediately while it is set, and the dismiss paths here clear it so the next popup can appear.
 * The consent popup turns two substrings of its message into links; a tap reports the URL, closes
 * the dialog and opens the URL with ACTION_VIEW.
 */
package net.renroria.match.androidtools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

/**
 * Helper class to handle different cases of AlertDialogs
 */
public class AlertDialogController {
    /**
     * Set when a dialog is shown and cleared by the dismiss paths here. Dialogs are built
     * non-cancelable, so the back key cannot close one and leave this field set.
     */
    private static AlertDialog currentAlert;

    public static void hideCurrentAlert() {
        if (currentAlert == null)
            return;

        currentAlert.dismiss();
        currentAlert = null;
    }

    /**
     * Links the last occurrence of spaneValue in the message. The text must occur there; otherwise
     * the start index is -1 and setSpan throws. Two equal span texts would land on the same range.
     */
    private static void setClickableSpan(Context context, SpannableString spannableString, String spaneValue, String url) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                UnityPlayer
                        .UnitySendMessage(MatchFactoryTools.CallbackProxyObjectName, "OnTapConsentPopup", url);

                // The dialog is closed and the field cleared before the link opens, so a new popup
                // can be shown afterwards.
                currentAlert.dismiss();
                currentAlert = null;
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(url));
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                context.startActivity(linkIntent);
            }
        };

        int startIndex = spannableString.toString().lastIndexOf(spaneValue);
        int endIndex = startIndex + spaneValue.length();
        spannableString.setSpan(clickableSpan, startIndex, endIndex, 0);
    }

    public static void showConsentPopup(final Context context, String title, String message, String okText, String spanText1, String spanText2, String url1, String url2) {
        if (currentAlert != null)
            return;

        // Both links are attached before the TextView receives the text; the LinkMovementMethod
        // set below is what lets the spans receive taps.
        SpannableString spannableMessage = new SpannableString(message);
        setClickableSpan(context, spannableMessage, spanText1, url1);
        setClickableSpan(context, spannableMessage, spanText2, url2);

        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        // Padding values here are raw pixels, not density-scaled units.
        titleText.setPadding(0, 20, 0, 20);
        titleText.setGravity(Gravity.CENTER);

        TextView messageText = new TextView(context);
        messageText.setText(spannableMessage);
        messageText.setTextColor(ContextCompat.getColor(context, android.R.color.primary_text_light));
        messageText.setPadding(30, 20, 30, 20);
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        messageText.setGravity(Gravity.CENTER);
        messageText.setLineSpacing(0, 1.2f);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertBuilder.setCancelable(false)
                .setView(messageText)
                .setCustomTitle(titleText);

        alertBuilder.setPositiveButton(okText, (dialog, which) -> {
            UnityPlayer.UnitySendMessage(MatchFactoryTools.CallbackProxyObjectName, "OnAcceptConsentPopup", "");
            if (currentAlert != null) {
                currentAlert.dismiss();
                currentAlert = null;
            }
        });
        currentAlert = alertBuilder.create();
        currentAlert.show();
    }

    /**
     * When callbackMethodName is non-empty, that method receives the button's own text as its
     * message; a null or empty name only closes the dialog.
     */
    public static void showSingleButtonPopup(Context context, String title, String message, String okButtonText, @Nullable final String callbackMethodName) {
        if (currentAlert != null)
            return;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okButtonText, (dialog, which) -> {
                    if (callbackMethodName != null && !callbackMethodName.isEmpty()) {
                        UnityPlayer.UnitySendMessage(MatchFactoryTools.CallbackProxyObjectName, callbackMethodName, okButtonText);
                    }
                    currentAlert.dismiss();
                    currentAlert = null;
                });

        currentAlert = alertBuilder.create();
        currentAlert.show();
    }
}
