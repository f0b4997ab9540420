/*
 * Re-locks an activity with a biometric or device-credential prompt once the app has been in the
 * background longer than a stored timeout, if a stored flag enables it. The one static method
 * reads the background timestamp from KolibriApp and two SharedPreferences files. It then asks
 * BiometricManager whether weak biometrics or the device credential can be used, and if so covers
 * the screen with the screensaver view and shows the prompt. The prompt's callback uncovers the
 * screen on success, or logs the user out and opens ActivityLogin on error.
 */
package com.solrolix.kolibri.UI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrolix.kolibri.ActivityLogin;
import com.solrolix.kolibri.KolibriApp;
import com.solrolix.kolibri.R;

import java.util.concurrent.Executor;

public class PinCodeUtils {

    /**
     * The context must be an Activity, and a FragmentActivity when the prompt is shown, or the
     * casts throw ClassCastException. While no background time has been recorded, nothing happens.
     */
    public static void biometricAccess(Context context) {
        Activity activity = (Activity) context;

        // Example: backgrounded 8000 ms ago with the default 5000 ms timeout passes (8000 > 5000),
        // while 3000 ms ago skips the prompt. The timeout and the enable flag live in different
        // preference files, "Authentication" and "l", and the flag defaults to false.
        if (KolibriApp.getBackgroundTime() != null
                && System.currentTimeMillis() - KolibriApp.getBackgroundTime() > context.getSharedPreferences("Authentication", Context.MODE_PRIVATE).getInt("bio_auth_timeout", 5000)
                && context.getSharedPreferences("l", Context.MODE_PRIVATE).getBoolean("bio_auth", false)) {
            BiometricManager biometricManager = BiometricManager.from(context);
            switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    // The cover is shown before the prompt so the activity's content stays hidden
                    // until authentication succeeds; layouts without this view simply get no
                    // cover.
                    View screensaverView = (((Activity)context).findViewById(R.id.screensaver));
                    if (screensaverView != null) {
                        screensaverView.setVisibility(View.VISIBLE);
                    }
                    Executor executor = ContextCompat.getMainExecutor(context);
                    BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity)activity, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // Any prompt error, including the user dismissing it, ends the
                            // session: a clean logout, the login screen, then this activity is
                            // finished so Back cannot return to it.
                            Toast.makeText(activity, context.getResources().getString(R.string.auth_canceled), Toast.LENGTH_LONG).show();
                            KolibriApp.logoutClean(activity);
                            Intent loginIntent = new Intent(activity, ActivityLogin.class);
                            context.startActivity(loginIntent);
                            activity.finish();
                        }

                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            View screensaverView = (((Activity)context).findViewById(R.id.screensaver));
                            if (screensaverView != null && screensaverView.isShown()) {
                                screensaverView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // A rejected attempt is not an error; the prompt stays open for
                            // another try, so nothing more is done here.
                            super.onAuthenticationFailed();
                        }
                    });
                    BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Authentication")
                            .setDescription(activity.getString(R.string.auth_fingerprint_promt))
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                            .build();
                    biometricPrompt.authenticate(promptInfo);
                    break;
                // With no hardware, or hardware unavailable, the check is skipped silently and the
                // activity stays usable; results not listed behave the same.
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    Toast.makeText(context, R.string.auth_no_fingerprint, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
