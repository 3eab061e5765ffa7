/*
 * Asks Play Age Signals for the user's age status and reports the outcome to Unity as one
 * colon-separated string. The request runs asynchronously. The success and failure listeners each
 * build a message and hand it to onComplete, which sends it to the OnAgeDataReceived method of the
 * shared callback proxy object.
 */
package net.renroria.match.androidtools;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

public class AgeVerificationHelper {

    /**
     * Written in place of a missing age bound so the message keeps both bound fields.
     */
    private static final int NULL_VALUE = -1;

    public static void checkUserAge(Context context) {
        AgeSignalsManager ageSignalsManager = AgeSignalsManagerFactory.create(context);

        Task<AgeSignalsResult> task = ageSignalsManager.checkAgeSignals(AgeSignalsRequest.builder().build());

        task.addOnSuccessListener(result -> {
            // Status is checked for null before the switch, because switching on a null Integer
            // would throw.
            Integer status = result.userStatus();
            if (status == null) {
                onComplete("NULL_STATUS");
            } else {
                String response = "SUCCESS:" + status;
                Integer lowerAge;
                Integer upperAge;

                switch (status) {
                    case 0:
                        // Verified: lower bound 18, no upper bound
                        response += ":18:-1";
                        break;
                    // For these statuses, a missing bound becomes -1; for example, status 2 with
                    // lower 13 and no upper yields "SUCCESS:2:13:-1". Statuses outside 0 to 3
                    // produce only "SUCCESS:<status>".
                    case 1:
                    case 2:
                    case 3:
                        lowerAge = result.ageLower();
                        if (lowerAge == null) {
                            lowerAge = NULL_VALUE;
                        }
                        upperAge = result.ageUpper();
                        if (upperAge == null) {
                            upperAge = NULL_VALUE;
                        }

                        response += ":" + lowerAge + ":" + upperAge;
                        break;
                }

                onComplete(response);
            }
        });

        task.addOnFailureListener(exception -> {
            String error;

            // Age Signals errors carry a numeric code and produce
            // "FAILED_WITH_CODE:<code>:<message>"; any other exception reports only its message.
            if (exception instanceof AgeSignalsException) {
                AgeSignalsException ageSignalsException = (AgeSignalsException) exception;
                error = "FAILED_WITH_CODE:" + ageSignalsException.getErrorCode() + ":" + ageSignalsException.getMessage();
            } else {
                error = "UNKNOWN_EXCEPTION:" + exception.getMessage();
            }

            onComplete(error);
        });
    }

    private static void onComplete(String text) {
        UnityPlayer
                .UnitySendMessage(MatchFactoryTools.CallbackProxyObjectName, "OnAgeDataReceived", text);
    }
}
