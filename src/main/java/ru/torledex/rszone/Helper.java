package ru.torledex.rszone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Small static helpers shared by the screens, tasks and the request builders.
 */
public class Helper {
    private static final String TAG = "AK_HELPER";

    /**
     * A boolean that an anonymous listener can change (final local + mutable value).
     */
    public static class MutableBoolean {
        public boolean value;

        public MutableBoolean(boolean value) {
            this.value = value;
        }
    }

    public static void logException(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * Runs the work on the UI thread of the context. For an Activity this is runOnUiThread, which
     * also runs when the activity has already finished (so the post-work of a task is not lost).
     */
    public static void runInContext(Context context, Runnable work) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(work);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            new Handler(Looper.getMainLooper()).post(work);
        }
    }

    /**
     * Pretty-prints the XML; on any failure the input is returned unchanged.
     */
    public static String formatXml(String xml) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter result = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(result));
            return result.toString();
        } catch (Exception e) {
            return xml;
        }
    }

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Date for the keys and dates the app writes into the feed and chat: the pattern's space
     * between date and time becomes "T", the form of the server's keys (yyyy-MM-ddTHH:mm:ss), so
     * app-written and server keys sort together.
     */
    public static String formatDateInsertFeedSend(Date date, String pattern) {
        return formatDate(date, pattern).replace(' ', 'T');
    }

    /**
     * A feed or chat date (yyyy-MM-ddTHH:mm:ss or with a space) for display: only the time for
     * today, day and time otherwise. Text that is not such a date is returned as it is.
     */
    public static String getDateFeed(String dateString) {
        if (dateString == null) {
            return "";
        }
        try {
            String s = dateString.replace("T", " ");
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .parse(s.length() > 19 ? s.substring(0, 19) : s);
            if (DateUtils.isToday(date.getTime())) {
                return formatDate(date, "HH:mm");
            }
            return formatDate(date, "dd-MM-yy HH:mm");
        } catch (ParseException e) {
            return dateString;
        }
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static ActionBar getSupportActionBar(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar();
    }

    /**
     * The file type of the Uri as an extension such as "jpg", or null when it cannot be told.
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            }
        }
        if (extension == null) {
            String name = getDisplayName(context, uri);
            int dot = name == null ? -1 : name.lastIndexOf('.');
            if (dot >= 0 && dot < name.length() - 1) {
                extension = name.substring(dot + 1);
            }
        }
        return extension;
    }

    /**
     * The file name of the Uri with its extension (the extension is added from the type when the
     * name has none).
     */
    public static String getFileNameType(Uri uri) {
        Context context = App.getAppContext();
        String name = getDisplayName(context, uri);
        if (name == null) {
            name = randomImageName();
        } else if (name.indexOf('.') < 0) {
            String extension = getMimeType(context, uri);
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    /**
     * The file system path of the Uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the file at path.
     */
    public static Bitmap rotatedImage(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return bitmap;
        }
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            logException(e);
            return bitmap;
        }
    }

    public static String randomImageName() {
        return "IMG_" + UUID.randomUUID().toString() + ".jpg";
    }

    public static void showWarningDialog(Context context, CharSequence message) {
        new AlertDialog.Builder(context)
                .setTitle("Внимание")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String getDisplayName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        String path = uri.getPath();
        return path == null ? uri.getLastPathSegment() : new File(path).getName();
    }
}
