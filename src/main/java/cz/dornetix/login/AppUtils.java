/*
 * Static helpers for the login code. They cover a reversible XOR-plus-Base64 string transform,
 * device and network queries, and JSON reads that tolerate nulls. There is also a nullable-string
 * stream format, where writeNullableString and readNullableString must be used as a pair, and a
 * modal dialog builder.
 */
package cz.dornetix.login;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cz.dornetix.reflex.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

abstract class AppUtils {
    /**
     * Reverses encodeXorBase64: it Base64-decodes and then XORs each byte with a seed character.
     * The index is i modulo (seed length minus one); with a seed of length 4, byte 5 uses seed
     * char 5 % 3 = 2. A seed shorter than two characters, bad Base64 or any other failure returns
     * null.
     */
    public static String decodeXorBase64(String xorBase64, String seed) {
        try {
            byte[] decoded = Base64.decode(xorBase64, Base64.DEFAULT);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            for (int i = 0; i < decoded.length; i++) {
                // & binds tighter than ^, so the signed byte is first widened to 0–255. write()
                // keeps only the low eight bits of the result.
                bos.write(decoded[i] & 255 ^ seed.charAt(i % (seed.length() - 1)));
            }
            bos.close();
            // The bytes become text again in the platform default charset, which matches the
            // getBytes() call in encodeXorBase64.
            return bos.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same keying as decodeXorBase64, so decoding the result with the same seed gives the
     * text back. Unlike decode, a one-character seed throws ArithmeticException here instead of
     * returning null. Base64.DEFAULT output contains line breaks, which Base64.decode accepts.
     */
    public static String encodeXorBase64(String text, String seed) {
        byte[] arr = text.getBytes();
        byte[] buffer = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            buffer[i] = (byte) ((arr[i] & 255) ^ seed.charAt(i % (seed.length() -1)));
        }
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting also counts as available.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public static String optString(JSONObject json, String name) {
        return optStringOrDefault(json, name, null);
    }

    public static String optStringOrDefault(JSONObject json, String name, String defaultStr) {
        // isNull is true both for a missing key and for a JSON null, so both return the default.
        // Other values are converted to text, e.g. the number 5 becomes "5".
        if (json.isNull(name)) {
            return defaultStr;
        }
        return json.optString(name, defaultStr);
    }

    public static String readNullableString(DataInputStream dataInputStream) throws IOException {
        // Any marker byte other than 1 reads as null, and no string follows it.
        if (dataInputStream.readByte() == (byte) 1) {
            return dataInputStream.readUTF();
        }
        return null;
    }

    public static void showAlert(String title, String message, final View.OnClickListener listener, Context context) {
        showDialog(title, message, context.getString(android.R.string.ok), listener, null, null, context);
    }

    /**
     * Back and outside touches can't cancel the dialog, so only a button closes it. A null label
     * leaves out its button, and the listeners receive a null View.
     */
    public static void showDialog(String title, String message, String positiveLabel, final View.OnClickListener onClickListener, String negativeLabel, final View.OnClickListener cancelListener, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.LoginDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, (dialogInterface, i) -> {
                        if (onClickListener != null) {
                            onClickListener.onClick(null);
                        }
                    });
        }
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, (dialogInterface, i) -> {
                        if (cancelListener != null) {
                            cancelListener.onClick(null);
                        }
                    });
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Writes marker 1 followed by modified UTF-8, or marker 0 alone for null. writeUTF throws for
     * a string longer than 65535 encoded bytes.
     */
    public static void writeNullableString(String value, DataOutputStream out) throws IOException {
        if (value != null) {
            out.writeByte(1);
            out.writeUTF(value);
            return;
        }
        out.writeByte(0);
    }
}
