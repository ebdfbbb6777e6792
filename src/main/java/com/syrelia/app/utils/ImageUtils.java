package com.syrelia.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    private static final String TAG = LogUtils.makeLogTag(ImageUtils.class);

    /**
     * Longest side, in pixels, of a picked picture after decoding.
     */
    private static final int MAX_DECODE_SIZE = 512;

    /**
     * Uri for Fresco, or null for a null or empty url so the view shows its placeholder.
     */
    public static Uri getImageUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Uri.parse(url);
    }

    /**
     * The image server has no known resize parameter, so the full image is requested and Fresco
     * scales it to the view; widthPx is not sent.
     */
    public static Uri getImageUri(String url, int widthPx) {
        return getImageUri(url);
    }

    /**
     * Decodes a picked picture, halving its size until the longest side is at most
     * MAX_DECODE_SIZE. Returns null when the data cannot be decoded.
     */
    public static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);

        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Cannot close " + uri, e);
            }
        }
    }

    /**
     * JPEG at quality 90, Base64 without line breaks.
     */
    public static String convertToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
