/*
 * Static helpers shared across the app. They recolour chart bitmaps by their dominant colour
 * channel, derive a license key from the app's signing certificate, check device ids, and offer
 * toast, dialog and dp-to-pixel shortcuts. The license path runs from buildLicenseKey to
 * getSignatureHash for the HMAC key, then through toHex and formatKey. getSignatureHash,
 * buildLicenseKey and formatKey return the string "null" when they cannot produce a value. No
 * state is held here, and the build resource flags isBox, isKEC, iscustom, islockedversion and
 * developer steer the results.
 */
package com.belvotro.optochartsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belvotro.OptoCharts.R;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {


    /**
     * Swaps two marker colours in a chart image. A pixel whose red exceeds green plus blue by more
     * than 100 gets _darkcolor, a pixel whose green does the same gets _lightcolor, and all others
     * are left as they are. A mutable input is changed in place and returned. An immutable one is
     * copied first, so callers must use the return value. Returns null when the bitmap is null,
     * cannot be made mutable, or a write fails.
     */
    public static Bitmap recolorPixels(Bitmap bitmap, int _darkcolor, int _lightcolor) {

        if (bitmap == null)
            return null;
        if (!bitmap.isMutable()) {
            // Copies with the same config so that setPixel can write, and the caller's immutable
            // original stays untouched.
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
        if (!bitmap.isMutable())
            return null;

        Bitmap bmOut = bitmap;
        int width = bmOut.getWidth();
        int height = bmOut.getHeight();
        int p;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                p = bmOut.getPixel(x, y);

                boolean isdarkred, isdarkgreen;
                // Example: p = (200, 40, 50) gives 200 > 40 + 50 + 100 = 190, so the pixel counts
                // as dark red, while (150, 40, 50) is left alone. The two tests cannot both hold,
                // since each needs its channel to beat the other by more than 100.
                isdarkred = (Color.red(p) > (Color.green(p) + Color.blue(p) + 100));
                isdarkgreen = (Color.green(p) > (Color.red(p) + Color.blue(p) + 100));

                try {
                    if (isdarkred) {
                        bmOut.setPixel(x, y, _darkcolor);
                    }
                    else if (isdarkgreen) {
                        bmOut.setPixel(x, y, _lightcolor);
                    } else if (isdarkgreen) {
                        // never reached: the same condition is handled above
                        bmOut.setPixel(x, y, Color.BLACK);
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    // One failed write abandons the whole image, but pixels already changed stay
                    // changed in a bitmap that was mutable on entry.
                    return null;
                }
            }
        }
        return bmOut;
    }

    /**
     * Returns the SHA hash of the app signature, which is used as the key for the license key.
     */
    public static String getSignatureHash(Context context) {
        Signature[] sigs = null;
        try{
          sigs =  context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;

            if(sigs.length > 0){

                // Only the first signing certificate feeds the hash.
                Signature sign = sigs[0];
                byte[] signArr = sign.toByteArray();
                // "SHA" is the JCA name for SHA-1, which gives a 20-byte digest.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sign.toByteArray());
                byte[] digest = md.digest();
                // 20 bytes encode to 28 Base64 characters with one trailing '=', and DEFAULT adds
                // a line break. trim drops the break, and the replaces strip '/' and '=', leaving
                // only letters, digits and '+'.
                return Base64.encodeToString(digest, Base64.DEFAULT).trim().replace("/", "").replace("=", "");

            }
        }catch (Exception e){
            Crashlytics.logException(e);
        }

        // Reached when there is no signature or any step threw. The literal "null" is the sentinel
        // that buildLicenseKey checks for.
        Crashlytics.log(1, "Chart", "INVALID: ");

        return "null";
    }

    /**
     * Derives a 12-character license key for an input string. The input gets a platform suffix and
     * build flags, is signed with HMAC-SHA256 keyed by the signature hash, and the 64 hex digits
     * are cut down by formatKey. Returns "null" if the signature hash or the MAC cannot be
     * obtained.
     */
    public static String buildLicenseKey(Context context, String inputstring, boolean isWindows) {
        String windows = "null";

        String sha1 = getSignatureHash(context);
        // The resource flag wins over the argument, so a box build always gets the "bx" suffix
        // even when isWindows is false.
        boolean iswindows = (context.getResources().getBoolean(R.bool.isBox))
                || isWindows;

        inputstring += iswindows ? "bx" : "sp";


        // Reference comparison matches here because getSignatureHash returns the same interned
        // "null" literal as its fallback.
        if (sha1 == windows)
            return windows;


        String licencekey = "";
        boolean iskec = context.getResources().getBoolean(R.bool.isKEC);
        boolean iscustom = context.getResources().getBoolean(R.bool.iscustom);
        boolean isexclusive = context.getResources().getBoolean(R.bool.islockedversion);

        // Example: input "ABC" on a non-box build with only isKEC set gives the message "ABCspk".
        // With all three flags set it is "ABCspkv32".
        licencekey += iskec ? "k" : "";
        licencekey += iscustom ? "v" : "";
        licencekey += isexclusive ? "32" : "";

        licencekey = inputstring + licencekey;

        try {

            // The hash string's bytes, in the platform default charset, form the HMAC key. The key
            // therefore depends on both the signing certificate and the exact message built above.
            Key signingKey = new SecretKeySpec(sha1.getBytes(), "HmacSHA256");
            Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(licencekey.getBytes());
            // The 32 MAC bytes become 64 lowercase hex characters.
            String hex = toHex(rawHmac);

            String result = hex;

            return formatKey(result);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {

            return windows;
        }
    }

    /**
     * Joins three 4-character slices taken from the start, around the middle and the end, then
     * uppercases them. For a 64-character hex string, middle is 32, so characters 0-3, 31-34 and
     * 60-63 form the 12-character key. Inputs shorter than 12 return "null".
     */
    public static String formatKey(String key) {

        int len = key.length();
        if (len < 12)
            return "null";
        // len / 2 is integer division before rounding, so for an odd length such as 13, middle is
        // 6 and the middle slice is characters 5-8.
        int middle = Math.round(len / 2);
        String newkey  = "";
        newkey += key.substring(0, 4);
        newkey += key.substring(middle - 1, middle + 3);
        newkey += key.substring(len - 4);
        return newkey.toUpperCase(Locale.ROOT);
    }


    /**
     * Writes two lowercase hex digits per byte. Formatter prints a negative byte as its unsigned
     * value, so -1 becomes "ff" and the output is twice as long as the input.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        Formatter formatter = new Formatter(sb);
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }

        return sb.toString();
    }

    /**
     * Whether an IMEI or serial number can stand for the device: not empty or "unknown", of a sane length,
     * and not one character repeated (such as all zeros).
     */
    public static boolean isValidDeviceId(String id) {
        if (id == null || id.isEmpty() || id.equalsIgnoreCase("unknown"))
            return false;
        // Both bounds are inclusive: ids of 6 to 64 characters pass.
        if (id.length() < 6 || id.length() > 64)
            return false;
        // Removing every copy of the first character leaves nothing only when the id is one
        // repeated character. "000000" becomes empty and fails, while "123456" leaves "23456" and
        // passes.
        return !id.replace(id.substring(0, 1), "").isEmpty();
    }


    /**
     * Unlike showToast, there is no null check or exception guard here, so context must be valid
     * and textid must be a string resource.
     */
    public static void showToastById(Context context, int textid) {

        Toast.makeText(context, context.getString(textid), Toast.LENGTH_LONG).show();
    }
    public static void showToast(Context context, String text) {
        if (context == null)
            return;
        // Any exception while creating or showing the toast is swallowed.
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {

        }

    }

    /**
     * Null or empty title and message are left unset, and a null or empty button text falls back
     * to the R.string.ok resource. The single button only dismisses the dialog.
     */
    public static void showMessageDialog(Context context, String title, String message, String positive) {

        AlertDialog.Builder build = new AlertDialog.Builder(context);
        if (title != null && !title.isEmpty())
            build.setTitle(title);

        if (message != null && !message.isEmpty())
            build.setMessage(message);
        if (positive == null || positive.isEmpty()) {
            positive = context.getResources().getString(R.string.ok);
        }
        build.setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        build.show();
    }

    /**
     * The positive button is always added, with a dismiss-only handler when positiveListener is
     * null. The negative button is added only for non-empty text and only dismisses.
     */
    public static void showTwoButtonDialog(Context context, String title,
                                           String message, String positive,
                                           DialogInterface.OnClickListener positiveListener, String negative) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);

        if (title != null && !title.isEmpty())
            build.setTitle(title);

        if (message != null && !message.isEmpty())
            build.setMessage(message);

        if (positiveListener == null)
            build.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        else
            build.setPositiveButton(positive, positiveListener);


        if (negative != null && !negative.isEmpty()) {
            build.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        }

        build.show();

    }


    /**
     * All three buttons are set with whatever text is passed. Each null listener is replaced by
     * one that only dismisses, so passing null gives a plain close button.
     */
    public static void showThreeButtonDialog(Context context, String title,
                                             String message, String positive,
                                             DialogInterface.OnClickListener positiveListener, String negative,
                                             DialogInterface.OnClickListener negativeListener, String cancelTxt,
                                             DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder build = new AlertDialog.Builder(context);

        if (title != null && !title.isEmpty())
            build.setTitle(title);

        if (message != null && !message.isEmpty())
            build.setMessage(message);

        if (positiveListener == null) {
            positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        if (negativeListener == null) {
            negativeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        if (cancelListener == null) {
            cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }


        build.setPositiveButton(positive, positiveListener);
        build.setNegativeButton(negative, negativeListener);
        build.setNeutralButton(cancelTxt, cancelListener);

        build.show();

    }


    public static int dpToPx(Context context, int dp) {
        // density is the display's scale factor. At 2.0, 16 dp gives 32 px; at 1.5, 15 dp gives
        // 22.5, which rounds to 23.
        return Math.round(dp * (context.getResources().getDisplayMetrics().density));
    }

    public static void showDebugToast(Context context, String text) {
        if (context == null)
            return;

        boolean isdebug = context.getResources().getBoolean(R.bool.developer);
        // Toasts appear only when the developer resource flag is true, so builds with that flag
        // false show nothing.
        if (isdebug)
            showToast(context, text);
    }


    /**
     * Shows a cancelable dialog from the dialog_test_result layout with up to three texts. Each
     * non-null text is written into its view and made visible, while views for null texts keep the
     * visibility set in the layout. Returns false if the inflater or layout is unavailable, and
     * true once the dialog has been shown.
     */
    public static boolean showTestResultDialog(Context context, String text1, String text2, String text3) {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null)
            return false;

        // Inflated without a parent because setView attaches the view to the dialog.
        View dialoglayout = inflater.inflate(R.layout.dialog_test_result, null);

        if (dialoglayout == null)
            return false;

        builder.setView(dialoglayout);
        builder.setCancelable(true);

        if (text1 != null) {
            TextView txt = dialoglayout.findViewById(R.id.dialoge_text1);
            if (txt != null) {
                txt.setVisibility(View.VISIBLE);
                txt.setText(text1);
            }

        }
        if (text2 != null) {
            TextView txt = dialoglayout.findViewById(R.id.dialoge_text2);
            if (txt != null) {
                txt.setVisibility(View.VISIBLE);
                txt.setText(text2);
            }

        }
        if (text3 != null) {
            TextView txt = dialoglayout.findViewById(R.id.dialoge_text3);
            if (txt != null) {
                txt.setVisibility(View.VISIBLE);
                txt.setText(text3);
            }

        }

        builder.show();

        return true;

    }
}
