/*
 * Runs the login sequence for ActivityLogin off the main thread. When the server is reachable it
 * sends a login request and, if flagAutorize is set, a chain of further requests chosen by
 * user_type. After each request it polls activity.flag_response until it turns true, then resets
 * it to false so the next wait starts clean. It then shuts down the activity's request queue and
 * opens the screen for the user type. When the server is unreachable it compares the entered login
 * and password with stored ones and, on a match with a saved token, opens the screen from stored
 * values; otherwise it sends a handler message.
 */
package com.solrolix.kolibri;

import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Holds the task only to reach its activity and the entered credentials mEmail and mPassword.
 */
public final class UserLoginTaskRunnable implements Runnable {
    public final ActivityLogin.UserLoginTask userLoginTask;
    
    public UserLoginTaskRunnable(final ActivityLogin.UserLoginTask userLoginTask) {
        this.userLoginTask = userLoginTask;
    }
    
    @Override
    public final void run() {
        // All shared state (flags, user fields, request queue, editor) lives on the activity, so
        // this runnable and the activity's callbacks exchange results only through its fields.
        final ActivityLogin activity = userLoginTask.activity;
        try {
            if (ActivityLogin.isServerReachable(activity)) {
                ActivityLogin.requestLogin(activity, userLoginTask.mEmail, userLoginTask.mPassword);
                // wait for the response flag, giving up once the activity is no longer started
                while (!activity.flag_response) {
                    // Polls every 200 ms; the loop also ends when started is false after a sleep,
                    // and the code below then still runs.
                    Thread.sleep(200L);
                    if (!activity.started) {
                        break;
                    }
                }
                // Reset so the next wait does not end at once on the login response's flag.
                activity.flag_response = false;
                Thread.sleep(1000L);
                final SharedPreferences sharedPreferences = activity.context.getSharedPreferences("l", 0);
                // Token, user_id and user_type are taken from the "l" preferences after the
                // one-second pause, not from the response itself; missing values give "", "" and
                // 0.
                activity.token = sharedPreferences.getString("token", "");
                activity.user_id = sharedPreferences.getString("user_id", "");
                activity.user_type = sharedPreferences.getInt("user_type", 0);
                // With sex set to "1", case 2 below takes the ActivityMainMenu branch.
                activity.sex = "1";
                // Without flagAutorize nothing more happens: no further requests, no navigation,
                // and the request queue stays open.
                if (activity.flagAutorize) {
                    // Type 4 skips system settings and currency rates.
                    if (activity.user_type != 4) {
                        ActivityLogin.requestSystemSettings(activity);
                        // The waits from here on poll every 20 ms instead of 200 ms.
                        while (!activity.flag_response) {
                            Thread.sleep(20L);
                            if (!activity.started) {
                                break;
                            }
                        }
                        activity.flag_response = false;
                        Thread.sleep(100L);
                        ActivityLogin.requestCurrencyRates(activity);
                        while (!activity.flag_response) {
                            Thread.sleep(20L);
                            if (!activity.started) {
                                break;
                            }
                        }
                        activity.flag_response = false;
                    }
                    // Each 100 ms pause separates one request's reset flag from the next request.
                    Thread.sleep(100L);
                    ActivityLogin.requestUserProfile(activity);
                    while (!activity.flag_response) {
                        Thread.sleep(20L);
                        if (!activity.started) {
                            break;
                        }
                    }
                    activity.flag_response = false;
                    Thread.sleep(100L);
                    // Read only after the profile wait; 0 when not stored, which later skips
                    // requestSelfPatient.
                    activity._self_patient = sharedPreferences.getInt("_self_patient", 0);
                    // Tariff plan, countries and remote patients are requested only while the
                    // activity is still started and the user is not type 4; & evaluates both sides
                    // and gives the same result as && for these booleans.
                    if (activity.started & activity.user_type != 4) {
                        ActivityLogin.requestTariffPlan(activity);
                        while (!activity.flag_response) {
                            Thread.sleep(20L);
                            if (!activity.started) {
                                break;
                            }
                        }
                        activity.flag_response = false;
                        Thread.sleep(100L);
                        ActivityLogin.requestCountries(activity);
                        while (!activity.flag_response) {
                            Thread.sleep(20L);
                            if (!activity.started) {
                                break;
                            }
                        }
                        activity.flag_response = false;
                        Thread.sleep(100L);
                        ActivityLogin.requestRemotePatients(activity);
                        while (!activity.flag_response) {
                            Thread.sleep(20L);
                            if (!activity.started) {
                                break;
                            }
                        }
                        activity.flag_response = false;
                    }
                    Thread.sleep(100L);
                    // Types 3 and 4 request staff; only type 3 then also requests additional info.
                    if (activity.user_type == 4 | activity.user_type == 3) {
                        ActivityLogin.requestStaff(activity);
                        while (!activity.flag_response) {
                            Thread.sleep(20L);
                            if (!activity.started) {
                                break;
                            }
                        }
                        activity.flag_response = false;
                        if (activity.user_type == 3) {
                            ActivityLogin.requestAdditionalInfo(activity);
                            while (!activity.flag_response) {
                                Thread.sleep(20L);
                                if (!activity.started) {
                                    break;
                                }
                            }
                            activity.flag_response = false;
                        }
                    }
                    // Every type except 0 requests patients; the flag is cleared again before the
                    // request even though each earlier wait already reset it.
                    if (activity.user_type != 0) {
                        activity.flag_response = false;
                        ActivityLogin.requestPatients(activity);
                        while (!activity.flag_response) {
                            Thread.sleep(20L);
                            if (!activity.started) {
                                break;
                            }
                        }
                        activity.flag_response = false;
                        // The self-patient record is requested only when both hold, e.g. type 2
                        // with _self_patient 57 requests it, while type 4 never does.
                        final boolean b3 = activity.user_type != 4;
                        final boolean b4 = activity._self_patient != 0;
                        if (b3 & b4) {
                            ActivityLogin.requestSelfPatient(activity, activity._self_patient);
                            while (!activity.flag_response) {
                                Thread.sleep(20L);
                                if (!activity.started) {
                                    break;
                                }
                            }
                            activity.flag_response = false;
                        }
                    }
                    // Clears the cache, cancels pending requests, stops the queue and drops the
                    // reference, so no request may go through activity.requestQueue after this
                    // point.
                    activity.requestQueue.getCache().clear();
                    activity.requestQueue.cancelAll(activity.context);
                    activity.requestQueue.stop();
                    activity.requestQueue = null;
                    // Type 0 gets handler message 10 and stays on the login screen; types 2, 3 and
                    // 4 start their screen and finish the login activity; any other type does
                    // nothing.
                    switch (activity.user_type) {
                        case 0: {
                            activity.h.sendEmptyMessage(10);
                            break;
                        }
                        case 2: {
                            if (!activity.sex.equals("")) {
                                final Intent intent = new Intent(activity, ActivityMainMenu.class);
                                activity.startActivity(intent);
                                activity.finish();
                                break;
                            }
                            // pat_id goes into the intent and into the editor, which is committed
                            // before the activity starts.
                            final Intent intent = new Intent(activity, ActivityMedicalCard.class);
                            intent.putExtra("pat_id", activity.patId);
                            activity.edik.putInt("pat_id", activity.patId);
                            intent.putExtra("empty_profile", true);
                            activity.edik.commit();
                            activity.startActivity(intent);
                            activity.finish();
                            break;
                        }
                        case 3: {
                            final Intent intent = new Intent(activity, ActivityMainMenuDoc.class);
                            activity.startActivity(intent);
                            activity.finish();
                            break;
                        }
                        case 4: {
                            final Intent intent = new Intent(activity, ActivityPatientList.class);
                            activity.startActivity(intent);
                            activity.finish();
                            break;
                        }
                    }
                }
            }
            else {
                // Message 555 is sent first, before the offline check decides what follows.
                activity.h.sendEmptyMessage(555);
                // fall back to the stored session when a token has been saved and the login and
                // password entered are the ones it was saved with
                final SharedPreferences sharedPreferences = activity.getSharedPreferences("l", 0);
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                // All three must hold: a non-empty stored token and a login and password equal to
                // the stored "lgn" and "pwd"; the result is committed as "offline".
                if (!sharedPreferences.getString("token", "").equals("") && userLoginTask.mEmail.equals(sharedPreferences.getString("lgn", ""))
                        && userLoginTask.mPassword.equals(sharedPreferences.getString("pwd", ""))) {
                    editor.putBoolean("offline", true);
                }
                else {
                    editor.putBoolean("offline", false);
                }
                editor.commit();
                // Read back from the same preferences right after the commit, so it equals the
                // value just written.
                if (sharedPreferences.getBoolean("offline", false)) {
                    // The user type here comes from stored preferences, not from
                    // activity.user_type.
                    switch (sharedPreferences.getInt("user_type", 0)) {
                        case 2: {
                            // A stored sex of 3 opens the medical card with an empty profile; any
                            // other value opens the main menu.
                            if (sharedPreferences.getInt("sex", 0) == 3) {
                                final Intent intent = new Intent(activity, ActivityMedicalCard.class);
                                intent.putExtra("pat_id", activity.patId);
                                intent.putExtra("user_type", activity.user_type);
                                intent.putExtra("empty_profile", true);
                                activity.edik.putInt("pat_id", activity.patId);
                                activity.edik.commit();
                                activity.startActivity(intent);
                                activity.finish();
                                break;
                            }
                            final Intent intent = new Intent(activity, ActivityMainMenu.class);
                            activity.startActivity(intent);
                            activity.finish();
                            break;
                        }
                        case 3: {
                            final Intent intent = new Intent(activity, ActivityMainMenuDoc.class);
                            activity.startActivity(intent);
                            activity.finish();
                            break;
                        }
                        case 4: {
                            final Intent intent = new Intent(activity, ActivityPatientList.class);
                            activity.startActivity(intent);
                            activity.finish();
                            break;
                        }
                        // Offline with a stored type other than 2, 3 or 4 sends message 13.
                        default: {
                            activity.h.sendEmptyMessage(13);
                            break;
                        }
                    }
                }
                else {
                    // Message 11 when the stored session does not match.
                    activity.h.sendEmptyMessage(11);
                }
            }
        }
        catch (InterruptedException ex) {
            // An interrupt during any sleep ends the sequence where it stands; only the stack
            // trace is printed and no handler message is sent.
            ex.printStackTrace();
        }
    }
}
