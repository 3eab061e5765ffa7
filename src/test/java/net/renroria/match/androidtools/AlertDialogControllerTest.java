/*
 * Drives the consent popup and the single-button popup through MatchFactoryTools and
 * AlertDialogController. It then checks the dialog state, the messages sent to Unity and the
 * intents started. The consent popup is reused while it is showing, so every test hides it
 * afterwards.
 */
package net.renroria.match.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogControllerTest {
    private static final String MESSAGE = "Read the Terms and the Privacy Policy.";

    private MatchFactoryActivity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MatchFactoryActivity.class).setup().get();
    }

    @After
    public void closeDialog() {
        // Without this, a later test would get the dialog left showing here instead of a new one.
        MatchFactoryTools.hideCurrentAlert();
    }

    @Test
    public void consentPopupShowsOnceUntilHidden() {
        AlertDialog dialog = showConsentPopup();

        assertTrue(dialog.isShowing());
        // The consent popup cannot be cancelled, and its title is a custom view rather than the
        // plain title.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Consent", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals(MESSAGE, messageView(dialog).getText().toString());
        // Showing the popup again while it is open returns the same dialog. A new one is built
        // only after hiding.
        assertSame(dialog, showConsentPopup());

        MatchFactoryTools.hideCurrentAlert();
        assertFalse(dialog.isShowing());
        assertNotSame(dialog, showConsentPopup());
    }

    @Test
    public void consentLinkOpensItsOwnUrl() {
        for (String[] link : new String[][]{{"Terms", "https://example.com/terms"}, {"Privacy Policy", "https://example.com/privacy"}}) {
            AlertDialog dialog = showConsentPopup();
            TextView messageView = messageView(dialog);
            // The span is looked up at the first character of the link text within the message.
            int start = MESSAGE.indexOf(link[0]);
            ClickableSpan[] spans = ((Spanned) messageView.getText()).getSpans(start, start + 1, ClickableSpan.class);

            // A tap sends the URL to Unity, closes the popup and opens the URL with ACTION_VIEW.
            spans[0].onClick(messageView);

            assertEquals("NativeSupportToolProxy.OnTapConsentPopup: " + link[1],
                    UnityMessages.sent().get(UnityMessages.sent().size() - 1));
            assertFalse(dialog.isShowing());
            // getNextStartedActivity consumes the intent, so the second pass sees its own link's
            // intent.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }
    }

    @Test
    public void consentOkAccepts() {
        AlertDialog dialog = showConsentPopup();

        clickOk(dialog);

        // OK sends OnAcceptConsentPopup with an empty payload, and no other message.
        assertEquals(Collections.singletonList("NativeSupportToolProxy.OnAcceptConsentPopup: "), UnityMessages.sent());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleButtonPopupCallsBackWithButtonTextWhenNamed() {
        // A callback named OnRetry sends the button text. An empty or null name closes the dialog
        // without sending anything, which is why exactly one message is expected.
        for (String callback : Arrays.asList("OnRetry", "", null)) {
            AlertDialogController.showSingleButtonPopup(activity, "No connection", "Try again.", "Retry", callback);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Try again.", shadowOf(dialog).getMessage().toString());

            clickOk(dialog);

            assertFalse(dialog.isShowing());
        }
        assertEquals(Collections.singletonList("NativeSupportToolProxy.OnRetry: Retry"), UnityMessages.sent());
    }

    private AlertDialog showConsentPopup() {
        MatchFactoryTools.showConsentPopup("Consent", MESSAGE, "OK", "Terms", "Privacy Policy",
                "https://example.com/terms", "https://example.com/privacy");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static TextView messageView(AlertDialog dialog) {
        // The consent message sits in the dialog's custom view, which is a TextView.
        return (TextView) shadowOf(dialog).getView();
    }

    private static void clickOk(AlertDialog dialog) {
        // Idling the main looper runs work posted by the click, such as messages to Unity, before
        // the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
