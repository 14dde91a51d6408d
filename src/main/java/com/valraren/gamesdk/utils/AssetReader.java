package com.valraren.gamesdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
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
        try (InputStream in = AssetReader.class.getResourceAsStream("/assets/" + fileName)) {
            if (in == null) {
                throw new IOException("no asset " + fileName + " in " + packageName);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Groups the thousands with dots, as amounts are shown in Vietnam: 10000 → 10.000. */
    public static String formatAmount(long amount) {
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
        int start = 3;
        int end = text.length() - 3;
        int at = text.indexOf('@');
        if (at > 0) {
            start = Math.min(2, at);
            end = at;
        }
        if (end <= start) {
            return text;
        }
        StringBuilder masked = new StringBuilder(text);
        for (int i = start; i < end; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }

    /** A time in milliseconds as day/month/year hours:minutes of this device's time zone. */
    public static String formatDate(long time) {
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
}
