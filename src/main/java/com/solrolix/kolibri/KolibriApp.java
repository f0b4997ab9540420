/*
 * Holds app-wide state in static fields and sets it up when the process starts. attachBaseContext
 * starts ACRA crash reporting. onCreate then decrypts two stored URLs, sets the locale, puts the
 * bundled BouncyCastle provider first, restores the server domain from the "Klbr" preferences,
 * decodes two Base64 strings, and creates the shared retry policy and BluetoothUtils. Other
 * classes read these fields directly and call the static helpers for domain changes, logout
 * cleanup, currency-adjusted prices and stream reading. initCrypto must run before the domain is
 * restored, because default_domain is the fallback there.
 */
package com.solrolix.kolibri;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;

import com.android.volley.RetryPolicy;
import com.solrolix.kolibri.Network.CustomRetryPolicyJava;
import com.solrolix.kolibri.Utils.CryptoUtils;
import com.yariksoffice.lingver.Lingver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Stack;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraMailSender;
import org.json.JSONArray;
import org.spongycastle.jce.provider.BouncyCastleProvider;

@AcraCore(
        buildConfigClass = BuildConfig.class,
        reportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT
        }
)

@AcraMailSender(mailTo = "crash-reports@mail.example")

public class KolibriApp extends Application {

    public static boolean wifiWasEnabled = false;
    public static boolean mobileDataWasEnabled = false;
    public static int acousticNoiseValue = 0;
    public static boolean settingsLocaleFlag = false;
    // Filled by calculatePrices, already converted to the saved currency and rounded to two
    // decimals; user types other than 2 and 3 leave them unchanged.
    public static double ballance = 0;
    public static double costTest = 0;
    public static double costPatient = 0;
    public static double costStaff = 0;
    // Encrypted form of privacyURL; initCrypto turns it into text with CryptoUtils.decryptString,
    // so privacyURL and default_domain stay null until onCreate has run.
    public byte[] privacyURLEncrypted = new byte[]{(byte) 0xd7, (byte) 0x7c, (byte) 0x4e, (byte) 0xfc, (byte) 0xb3, (byte) 0x58, (byte) 0x2a, (byte) 0xcd, (byte) 0x70, (byte) 0xe6, (byte) 0x88, (byte) 0x52, (byte) 0x64, (byte) 0x4e, (byte) 0xb2, (byte) 0xf8, (byte) 0x75, (byte) 0x58, (byte) 0x57, (byte) 0x87, (byte) 0x21, (byte) 0x05, (byte) 0xaf, (byte) 0xe5, (byte) 0x2b, (byte) 0xe4, (byte) 0x3d, (byte) 0x16, (byte) 0xbc, (byte) 0xff, (byte) 0x72, (byte) 0xc0, (byte) 0xfc, (byte) 0x2b, (byte) 0x98, (byte) 0x74, (byte) 0xd7, (byte) 0xa6, (byte) 0x5a, (byte) 0x0c, (byte) 0xf9, (byte) 0xca, (byte) 0xd3, (byte) 0xd5, (byte) 0xb0, (byte) 0xdc, (byte) 0x98, (byte) 0xc4};
    public byte[] defaultDomainURLEncrypted = new byte[]{(byte) 0xd7, (byte) 0x7c, (byte) 0x4e, (byte) 0xfc, (byte) 0xb3, (byte) 0x58, (byte) 0x2a, (byte) 0xcd, (byte) 0x70, (byte) 0xe6, (byte) 0x88, (byte) 0x52, (byte) 0x64, (byte) 0x4e, (byte) 0xb2, (byte) 0xf8, (byte) 0x65, (byte) 0x05, (byte) 0x67, (byte) 0x2b, (byte) 0xe4, (byte) 0x5a, (byte) 0xd2, (byte) 0xe4, (byte) 0x37, (byte) 0x3a, (byte) 0x36, (byte) 0xfa, (byte) 0x60, (byte) 0x10, (byte) 0xdb, (byte) 0xb9};
    public static String privacyURL;
    public static String default_domain;
    // Server domain in use; setDomain keeps it equal to the stored "domain" preference, or to
    // default_domain when that is empty.
    public static String domain;
    public static Long time;
    public static BluetoothUtils bluetoothUtils;
    public static CryptoUtils cryptoUtils;
    public static JSONArray countries;
    public static InputFilter filter;
    // Base64 text that onCreate decodes in place, so it holds the encoded form before onCreate and
    // the decoded string afterwards; thai_url is handled the same way.
    public static String domain_thai = "aHR0cHM6Ly9rb2xpYnJpLmJlc3Q=";
    public static String thai_url = "aHR0cDovL3d3dy5rb3ZpZGNyYS5uZXQvP3BhdGllbnRfaWQ9";

    // Changed only through activityResumed and activityPaused; the lifecycle callbacks registered
    // in onCreate do not touch it.
    public static boolean activityVisible;
    public static Activity currentActivity;
    public int initial_timeout = 10000;
    public static RetryPolicy retryPolicy;//volley requests are retried after connection error


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }

    public void initCrypto(Context context){


        cryptoUtils = new CryptoUtils();

        privacyURL = cryptoUtils.decryptString(privacyURLEncrypted);
        default_domain = cryptoUtils.decryptString(defaultDomainURLEncrypted);
        domain = "" + default_domain;

    }


    @Override
    public void onCreate(){
        super.onCreate();

        initCrypto(this);

        Lingver.init(this, this.getBaseContext().getResources().getConfiguration().locale);
        // The provider registered as "BC" is removed and the bundled BouncyCastleProvider goes in
        // at position 1, so algorithm lookups without a named provider find it first.
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        // Uses the saved domain, or default_domain when none is saved; passing the default through
        // setDomain also writes it to preferences.
        setDomain(getApplicationContext().getSharedPreferences("Klbr", 0).getString("domain", default_domain), getApplicationContext());

        final byte[] decodedBytes_thai = Base64.getDecoder().decode(domain_thai);
        domain_thai = new String(decodedBytes_thai);

        final byte[] decodedBytes_thai_url = Base64.getDecoder().decode(thai_url);
        thai_url = new String(decodedBytes_thai_url);

        retryPolicy = new CustomRetryPolicyJava(
                initial_timeout,
                2,
                1
        );

        bluetoothUtils = new BluetoothUtils();

        // Keeps the resumed activity for getCurrentActivity; dropped again when it is destroyed.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityStarted(Activity activity) {}
            // Each resume replaces the reference, so it points at the most recently resumed
            // activity.
            public void onActivityResumed(Activity activity) { currentActivity = activity; }
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            // Cleared only when the destroyed activity is the stored one: if A is destroyed after
            // B has resumed, B stays current.
            public void onActivityDestroyed(Activity activity) { if (currentActivity == activity) currentActivity = null; }
        });
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
        // Records the pause moment in epoch milliseconds; getBackgroundTime returns null until the
        // first pause.
        time = System.currentTimeMillis();
    }

    public static Long getBackgroundTime(){
        return time;
    }

    // A non-empty d is stored synchronously with commit and becomes domain; an empty d removes the
    // key with apply and falls back to default_domain. d must not be null, since equals is called
    // on it.
    public static void setDomain(String d, Context context){
        if(!d.equals("")) {
            context.getSharedPreferences("Klbr", 0).edit().putString("domain",d).commit();
            domain = d;
        }
        else {
            context.getSharedPreferences("Klbr", 0).edit().remove("domain").apply();
            domain = default_domain;
        }
    }

    public static String createNotificationChannel(Context context) {
        String CHANNEL_ID    = "Channel_id";
        String CHANNEL_NAME  = "Application_name";
        String channelDescription = "Application_name Alert";
        int mPriority = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME, mPriority);
        channel.setDescription(channelDescription);
        channel.enableVibration(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        return CHANNEL_ID;
    }

    // Deletes every regular file under the files directory whose path does not contain "dev",
    // leaving directories in place. It then wipes the "l" and "Klbr" preferences but keeps "lang"
    // and "domain". With no saved domain, "" is written back, and the next onCreate passes "" to
    // setDomain, which uses default_domain.
    public static void logoutClean(Context context){
        ArrayList<File> files = getAllFilesInDir(new File(context.getFilesDir(),""));
        for (File file: files){
            if (file.exists() && !file.getAbsolutePath().contains("dev")) file.delete ();
        }
        SharedPreferences sp = context.getSharedPreferences("l", 0);
        SharedPreferences spi = context.getSharedPreferences("Klbr", 0);
        String lang = spi.getString("lang", "en");
        String domain = spi.getString("domain", "");

        // commit finishes each step before the next, so the values restored below are not lost to
        // the clear.
        sp.edit().clear().commit();
        spi.edit().clear().commit();

        spi.edit().putString("lang", lang).commit();
        spi.edit().putString("domain", domain).commit();
    }

    // Walks the tree depth-first with an explicit stack and returns only non-directory entries; a
    // null dir gives null.
    public static ArrayList<File> getAllFilesInDir(File dir) {
        if (dir == null)
            return null;

        ArrayList<File> files = new ArrayList<>();
        Stack<File> stack = new Stack<>();
        stack.clear();

        stack.push(dir);
        while ( ! stack.isEmpty() ) {
            File child = stack.pop();

            File[] dirFiles   = child.listFiles();

            for ( File file : dirFiles ){
                if ( file.isDirectory() )
                    stack.push(file);
                else
                    files.add(file);
            }
        }
        return files;
    }

    // USD and any unknown currency use a rate of 1; EUR and CNY use their stored rates. Example:
    // balance "20.0", currency EUR and rate_eur "0.9" give 18.0.
    public static void calculatePrices(SharedPreferences settings){
        switch (settings.getInt("user_type", 0)) {
            case 2:
                double exchangeRate = 1;
                switch (settings.getString("currency", "")) {
                    case "USD":
                        exchangeRate = 1;
                        break;
                    case "EUR":
                        exchangeRate = Double.parseDouble(settings.getString("rate_eur", "1.0"));
                        break;
                    case "CNY":
                        exchangeRate = Double.parseDouble(settings.getString("rate_cny", "1.0"));
                        break;
                }
                ballance = Double.parseDouble(settings.getString("balance", "0.0")) * exchangeRate;
                costTest = Double.parseDouble(settings.getString("cost_per_test", "0.0")) * exchangeRate;
                ballance = round(ballance);
                costTest = round(costTest);
                break;
            case 3:
                exchangeRate = 1;
                switch (settings.getString("currency", "")) {
                    case "USD":
                        exchangeRate = 1;
                        break;
                    case "EUR":
                        exchangeRate = Double.parseDouble(settings.getString("rate_eur", "1.0"));
                        break;
                    case "CNY":
                        exchangeRate = Double.parseDouble(settings.getString("rate_cny", "1.0"));
                        break;
                }
                ballance = Double.parseDouble(settings.getString("balance", "0.0")) * exchangeRate;
                costTest = Double.parseDouble(settings.getString("cost_per_test", "0.0")) * exchangeRate;
                costPatient = Double.parseDouble(settings.getString("cost_per_patient", "0.0")) * exchangeRate;
                costStaff = Double.parseDouble(settings.getString("cost_per_staff", "0.0")) * exchangeRate;
                ballance = round(ballance);
                costTest = round(costTest);
                costStaff = round(costStaff);
                costPatient = round(costPatient);
                break;
        }
    }

    // Rounds in two steps. 12.345 is stored as slightly less than 12.345, so rounding straight to
    // two places would give 12.34. Rounding to three places first yields exactly 12.345, and the
    // second step then gives 12.35.
    public static double round(double value) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(3, RoundingMode.HALF_UP);
        return bd.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    // Reads the whole stream as UTF-8 in 1024-character chunks; a null stream gives "", and the
    // stream is closed in finally even when reading throws.
    public static String convertStreamToString(InputStream is) throws IOException {
        if ( is != null ){
            Writer writer = new StringWriter();
            //Convert to UTF-8
            char[] buffer = new char[1024];

            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                int n;
                while ((n = reader.read(buffer)) != -1) { writer.write(buffer, 0, n); }

            } finally {
                is.close();
            }

            return writer.toString();

        } else {
            return "";
        }
    }
}
