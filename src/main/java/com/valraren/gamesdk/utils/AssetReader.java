/*
 * Gathers static helpers the SDK screens call: reading bundled files, formatting amounts, masks
 * and dates, looking up accounts, permissions and packages, shrinking picked pictures to JPEG
 * bytes, and reading the Facebook SDK's cached token. The methods keep no state between calls; the
 * one shared value is storagePath, set once when the class loads. Failures differ: readFile and
 * getAppVersion throw IllegalStateException, the picture methods pass IOException on, and the
 * package and token lookups answer false or null.
 */
package com.valraren.gamesdk.utils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers the SDK screens share: the SDK's asset files and the display formats. */
public class AssetReader {

    /** Reads a file of the SDK's assets, which the package also carries on its class path. */
    public static String readFile(String packageName, String fileName) {
        // The file is looked up on the class path under /assets/, so it must be packaged as a Java
        // resource; packageName only appears in the error message, and a missing file ends as
        // IllegalStateException.
        try (InputStream in = AssetReader.class.getResourceAsStream("/assets/" + fileName)) {
            if (in == null) {
                throw new IOException("no asset " + fileName + " in " + packageName);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read signals the end, then decodes the whole as
            // UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Groups the thousands with dots, as amounts are shown in Vietnam: 10000 → 10.000. */
    public static String formatAmount(double amount) {
        // The pattern has no fraction digits, so any fraction is rounded away; 1234567 gives
        // 1.234.567.
        return new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(new Locale("vi", "VN"))).format(amount);
    }

    /**
     * Masks the middle of a phone, ID or e-mail for display and keeps its length: the first and
     * last three characters stay (for an e-mail, the name's first two and the whole domain).
     */
    public static CharSequence formatDisplayText(String text) {
        if (text == null) {
            return "";
        }
        // Without '@': 0912345678 has length 10, so indices 3 to 6 are masked, giving 091****678.
        // With '@': abcdef@host has at = 6, so start is 2 and end 6, giving ab****@host.
        int start = 3;
        int end = text.length() - 3;
        int at = text.indexOf('@');
        // An '@' at index 0 does not count, so that text is masked like a phone.
        if (at > 0) {
            start = Math.min(2, at);
            end = at;
        }
        // Nothing is masked when nothing lies between the kept ends: any text of six characters or
        // fewer, or an e-mail whose name has at most two characters.
        if (end <= start) {
            return text;
        }
        StringBuilder masked = new StringBuilder(text);
        for (int i = start; i < end; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    /** The Google accounts on the device. */
    public static Account[] getGoogleAccounts(AccountManager accountManager) {
        return accountManager.getAccountsByType("com.google");
    }

    public static String[] getAccountNames(Account[] accounts) {
        String[] names = new String[accounts.length];
        // One name per account, in the same order; an empty array gives an empty array.
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    /** Whether the app may read the device's accounts; if not, asks for it with request code 108. */
    public static boolean checkAccountsPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The user's answer arrives later in the activity's onRequestPermissionsResult with
        // request code 108, so false here only means the question has been asked.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 108);
        return false;
    }

    /** Whether Google Play services, which GCM needs, are installed. */
    public static boolean checkPlayServices(Context context) {
        try {
            // Only the package's presence is checked; NameNotFoundException means it is absent.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getAppVersion(Context context) {
        try {
            // The app's own package is always installed, so a failed lookup is treated as an
            // impossible state.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the device can send an SMS: its SIM card is ready. */
    public static boolean canSendSms(Context context) {
        // Any other SIM state, such as absent or locked, answers false.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Reads the picture at the Uri scaled down, keeping its shape, to fit within maxWidth by
     * maxHeight (a smaller one stays as it is); null when the file is no picture.
     */
    public static Bitmap readScaledBitmap(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // This first pass fills only outWidth and outHeight, without allocating pixels; the
            // stream is opened again below because this pass has used it up.
            BitmapFactory.decodeStream(in, null, options);
        }
        // Decodes at the largest power-of-two reduction still at least the asked size.
        options.inSampleSize = 1;
        // Example: a 4000 by 3000 picture with limits 1000 by 1000. One halving gives 2000 by
        // 1500, both still at least the limits, so inSampleSize becomes 2; another would bring the
        // height to 750, so the loop stops.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            return null;
        }
        // Continuing the example, the decoded 2000 by 1500 bitmap gets scale min(0.5, 0.67) = 0.5
        // and becomes 1000 by 750; Math.max keeps each side at least one pixel for a very thin
        // picture.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return scale >= 1 ? bitmap : Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The picture at the Uri scaled to fit within maxWidth by maxHeight, as JPEG bytes to send. */
    public static byte[] getScaledImageBytes(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = readScaledBitmap(context, uri, maxWidth, maxHeight);
        if (bitmap == null) {
            throw new IOException("no picture at " + uri);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 of 100; the bytes form a complete JPEG file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A time in milliseconds as day/month/year hours:minutes of this device's time zone. */
    public static String formatDate(long time) {
        // Locale.US keeps the digits Western, and the device's default time zone applies; a new
        // formatter per call means no SimpleDateFormat is shared between threads.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(time));
    }

    /** Whether an app with this package name is installed. */
    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The folder on the shared storage where the SDK keeps its files, ending with a separator. */
    public static String storagePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "gamesdk" + File.separator;

    /** A new picture file name, from the time now. */
    public static String generateFileName() {
        // The name has one-second resolution, so two calls within the same second return the same
        // name.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    /** The access token the Facebook SDK keeps for this app from its last login, or null. */
    public static String getFacebookToken(Context context) {
        String cached = context.getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", Context.MODE_PRIVATE)
                .getString("com.facebook.AccessTokenManager.CachedAccessToken", null);
        try {
            // No cached entry, unparsable JSON, or no token key all give null.
            return cached == null ? null : new JSONObject(cached).optString("token", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
