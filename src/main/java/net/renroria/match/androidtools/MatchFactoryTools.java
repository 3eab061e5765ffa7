/*
 * Static bridge that Unity code calls for device details and native UI. Initialize, run from the
 * activity's onCreate, stores the activity, creates the permission controller and
 * unintentional-quit helper, and captures the country code. Methods that dereference these fields
 * throw a NullPointerException if called before Initialize. Other methods forward to
 * AlertDialogController, AgeVerificationHelper and the permission controller, or read locale,
 * signature, memory and font data directly.
 */
package net.renroria.match.androidtools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.facebook.ads.AudienceNetworkAds;

import java.security.MessageDigest;
import java.util.Locale;

import net.renroria.match.androidtools.permission.MatchFactoryPermissionController;

@SuppressWarnings({"WeakerAccess"})
public class MatchFactoryTools
{
    private static final String EMPTY_STRING = "";
    
    private static MatchFactoryActivity mainActivity;
    private static MatchFactoryPermissionController permissionController;
    private static UnintentionalQuitHelper unintentionalQuitHelper;

    // Name of the Unity object that receives the UnitySendMessage callbacks of the dialog and age
    // helpers. It is a mutable static, so reassigning it redirects later callbacks.
    public static String CallbackProxyObjectName = "NativeSupportToolProxy";

    private static String countryCode;

    public static void Initialize(MatchFactoryActivity activity) {
        mainActivity = activity;
        permissionController = new MatchFactoryPermissionController(activity);
        unintentionalQuitHelper = new UnintentionalQuitHelper(activity);
        setCountryCode();
    }

    public static String getSdkVersion() {
        try {
            return String.valueOf(Build.VERSION.SDK_INT);
        } catch (Exception e) {
            return EMPTY_STRING;
        }
    }

    private static boolean isNullOrEmpty(String text) {
        if (text == null || (text.equals(EMPTY_STRING))) return true;

        return false;
    }

    // Builds a tag such as "en-US" from the default locale. It returns only the language when the
    // country is empty, and "" when the language is empty or anything throws.
    public static String getCultureInfoString() {
        try {
            Locale locale = Locale.getDefault();

            if (locale == null)
                return EMPTY_STRING;

            String languageCode = locale.getLanguage();
            if (isNullOrEmpty(languageCode))
                return EMPTY_STRING;

            try {
                String countryCode = locale.getCountry();
                if (isNullOrEmpty(countryCode))
                    return languageCode;

                return languageCode + "-" + countryCode;
            } catch (Exception exceptionC) {
                return languageCode;
            } catch (Throwable ignoredC) {
                return languageCode;
            }

        } catch (Throwable ignored) {
            return EMPTY_STRING;
        }
    }

    // Produces the SHA-1 of the first signing certificate as signed decimal byte values, each
    // followed by a colon; bytes 0x1A and 0xF0 become "26:-16:". A 20-byte digest gives 20 numbers
    // and a trailing colon. A failure, or an empty signature list, returns "".
    public static String getSignatureText(){
        try {
            PackageInfo info = mainActivity.getPackageManager().getPackageInfo(
                    mainActivity.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            Signature[] signatures = info.signatures;
            if (signatures.length > 0){
                Signature signature = signatures[0];
                final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(signature.toByteArray());
                final byte[] publicKey = sha1.digest();
                String publicKeyString = "";
                for (int i=0; i<publicKey.length; i++){
                    publicKeyString += publicKey[i] + ":";
                }
                return publicKeyString;
            }
            else return EMPTY_STRING;
        } catch(Exception e){
            return EMPTY_STRING;
        }
    }

    // The result is ActivityManager's availMem, in bytes.
    public static long getUserAvailableMemory(){
        ActivityManager activityManager = (ActivityManager)mainActivity.getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    // Code points above 0xFFFF become a surrogate pair; for example, 0x1F600 gives two chars. A
    // glyph with non-zero width under the default typeface counts as supported. An invalid code
    // point makes Character.toChars throw.
    public static boolean isEmojiSupported(int emoji) {
        String strCodePoint = new String(Character.toChars(emoji));

        Paint paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT);
        return paint.measureText(strCodePoint) > 0;
    }

    public static int getNotificationPermissionStatus() {
        return permissionController.getNotificationPermissionStatus();
    }

    public static void showNotificationPermissionRequest() {
        permissionController.showNotificationPermissionRequest();
    }


    public static void showConsentPopup(String title, String message, String okText, String firstUrlText, String secondUrlText, String firstUrl, String secondUrl) {
        AlertDialogController.showConsentPopup(mainActivity, title, message, okText, firstUrlText, secondUrlText, firstUrl, secondUrl);
    }

    public static void scheduleUnintentionalQuit(String playerPrefsKey, String playerPrefsValue) {
        unintentionalQuitHelper.scheduleUnintentionalQuit(playerPrefsKey, playerPrefsValue);
    }

    public static void cancelUnintentionalQuit() {
        unintentionalQuitHelper.cancelUnintentionalQuit();
    }

    public static void hideCurrentAlert() {
        AlertDialogController.hideCurrentAlert();
    }

    public static void requestAgeData() {
        // Passes the application context rather than the activity.
        AgeVerificationHelper.checkUserAge(mainActivity.getApplicationContext());
    }

    public static void initializeFBAudienceNetwork() {
        // Returns without initializing again when the SDK reports it has already initialized.
        if (AudienceNetworkAds.isInitialized(mainActivity)) {
            return;
        }
        AudienceNetworkAds.initialize(mainActivity);
    }

    private static void setCountryCode() {
        // Read once during Initialize from the first locale of the resource configuration, so
        // later locale changes are not seen until Initialize runs again. getLocales needs API
        // level 24 or later.
        countryCode = mainActivity.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public static String getCountryCode() {
        // Returns null until Initialize has run.
        return countryCode;
    }
}
