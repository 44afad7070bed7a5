/*
 * Every lookup resolves the resource by name with getIdentifier in the app's own package. Text
 * getters step from the sg_* string to the bundled default to a fixed literal. getLargeIcon
 * decodes and scales a bitmap with one fallback, while getSmallIcon returns only a resource id.
 */
package app.ble2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import logging.Logger;

import com.ralvonex.retail.ballyrewards.R;

/**
 * Reads notification text and icons that the host app defines under sg_* names. When those are
 * missing, it falls back to the defaults from R.string and R.drawable.
 */
public class SgResourceLoader {
    /**
     * Returns the host's sg_content_text, else contentTextDefault, else a fixed literal.
     */
    public static CharSequence getContentText(Context context) {
        CharSequence text;
        try {
            // getIdentifier returns 0 for a missing name; getString(0) then throws
            // Resources.NotFoundException, which moves to the fallback.
            int id = context.getApplicationContext().getResources().getIdentifier(
                    "sg_content_text", "string", context.getPackageName());
            text = context.getApplicationContext().getResources().getString(id);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warning("SGResourceLoader", "Project must have string/sg_content_text");
            try {
                text = context.getApplicationContext().getResources().getString(
                        R.string.contentTextDefault);
            } catch (Exception e1) {
                e1.printStackTrace();
                // Last resort when the bundled default is missing too.
                text = "No Resource Available";
            }
        }
        return text;
    }

    public static CharSequence getContentTitle(Context context) {
        CharSequence text;
        try {
            // Same three-step fallback as getContentText, for the title.
            int id = context.getApplicationContext().getResources().getIdentifier(
                    "sg_content_title", "string", context.getPackageName());
            text = context.getApplicationContext().getResources().getString(id);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warning("SGResourceLoader", "Project must have string/sg_content_title");
            try {
                text = context.getApplicationContext().getResources().getString(
                        R.string.contentTitleDefault);
            } catch (Exception e1) {
                e1.printStackTrace();
                text = "No Resource Available";
            }
        }
        return text;
    }

    public static CharSequence getTicker(Context context) {
        CharSequence text;
        try {
            // Same three-step fallback, for the ticker string.
            int id = context.getApplicationContext().getResources().getIdentifier(
                    "sg_ticker", "string", context.getPackageName());
            text = context.getApplicationContext().getResources().getString(id);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warning("SGResourceLoader", "Project must have string/sg_ticker");
            try {
                text = context.getApplicationContext().getResources().getString(
                        R.string.tickerDefault);
            } catch (Exception e1) {
                e1.printStackTrace();
                text = "No Resource Available";
            }
        }
        return text;
    }

    public static Bitmap getLargeIcon(Context context) {
        Bitmap bitmap;
        try {
            int id = context.getApplicationContext().getResources().getIdentifier(
                    "sg_large_icon", "mipmap", context.getPackageName());
            // decodeResource returns null for id 0 or undecodable data, and scaling a null bitmap
            // throws, which sends control to the fallback.
            Bitmap temp = BitmapFactory.decodeResource(context.getResources(), id);
            // Fixed 128 by 128 without filtering, so the aspect ratio is not kept.
            bitmap = Bitmap.createScaledBitmap(temp, 128, 128, false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warning("SGResourceLoader", "Project must have drawable/sg_large_icon.png");
            // This fallback has no catch of its own, so a failure here reaches the caller.
            Bitmap temp = BitmapFactory.decodeResource(context.getApplicationContext().getResources(),
                    R.drawable.defaultIcon);
            bitmap = Bitmap.createScaledBitmap(temp, 128, 128, false);
        }
        return bitmap;
    }

    /**
     * getIdentifier signals a missing name by returning 0 rather than throwing, so the zero check,
     * not the catch, applies the fallback.
     */
    public static int getSmallIcon(Context context) {
        int iconId = 0;
        try {
            iconId = context.getApplicationContext().getResources().getIdentifier(
                    "sg_small_icon", "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warning("SGResourceLoader", "Project must have drawable/sg_small_icon.png");
        }
        // Zero covers both the missing resource and the caught exception.
        if (iconId == 0) iconId = R.drawable.defaultIcon;
        return iconId;
    }
}
