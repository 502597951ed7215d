package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the flipbook reader: digests, the login/bookmark id cipher, unit
 * conversion, colour brightness and sampled bitmap decoding.
 */
public class FlipbookUtils {

    /**
     * 32-character lowercase hex MD5 of the string's bytes (platform default charset), the same
     * value as ParentAppStyle.getMd5. Returns "" only if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(s.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * AES/ECB/PKCS5Padding with the first 16 bytes of the key string (an md5 hex) as the key,
     * returned as lowercase hex. Deterministic: the same key and text always give the same result,
     * so stored ids keep matching, and the hex output can go into a URL as it is.
     */
    public static String encryptAES(String key, String clear) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes("UTF-8"), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return toHex(cipher.doFinal(clear.getBytes("UTF-8")));
    }

    /**
     * Index of the n-th (1-based) occurrence of sub in str, or -1 (commons-lang semantics).
     */
    public static int ordinalIndexOf(String str, String sub, int n) {
        if (str == null || sub == null || n <= 0) {
            return -1;
        }
        if (sub.length() == 0) {
            return 0;
        }
        int index = -1;
        for (int found = 0; found < n; found++) {
            index = str.indexOf(sub, index + 1);
            if (index < 0) {
                return -1;
            }
        }
        return index;
    }

    /**
     * Converts dp to pixels: 480 at density 2 gives 960.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * dp to pixels: 50 gives 100 at density 2.
     */
    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
                context.getResources().getDisplayMetrics());
    }

    /**
     * True when the perceived luminance (0.299 R + 0.587 G + 0.114 B) is at least half way.
     */
    public static boolean isBrightColor(int color) {
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance >= 128;
    }

    /**
     * Example: a 1600x1200 source with a 400x400 request gives round(1200/400)=3 and
     * round(1600/400)=4. The smaller value, 3, is used so neither side is shrunk by the larger
     * factor.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);

            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    public static Bitmap decodeScaledBitmap(String imgPath, int destWidth, int destHeight) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass only reads outWidth and outHeight, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, bmOptions);

        bmOptions.inSampleSize = calculateInSampleSize(bmOptions, destWidth, destHeight);
        bmOptions.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imgPath, bmOptions);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String h = Integer.toHexString(0xFF & b);
            if (h.length() < 2) {
                hexString.append('0');
            }
            hexString.append(h);
        }
        return hexString.toString();
    }
}
