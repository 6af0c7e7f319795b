package ru.torledex.rszone.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.torledex.rszone.App;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ListUtils;
import ru.torledex.rszone.LocalStorage;
import ru.torledex.rszone.XMLCreationAK;
import ru.torledex.rszone.activities.MainActivity;
import ru.torledex.rszone.data.CheckListMessageITN;
import ru.torledex.rszone.data.Message;
import ru.torledex.rszone.data.MessagePhoto;

/**
 * Uploads photos and files to the photo service in chunks (XMLCreationAK.createImageRequest) and
 * returns, per photo in the order given, the URL the service stores it at, URL-encoded
 * (ListUtils.URLEncode). The URL is also kept in the photo's externalUrl; a photo that already
 * has one is not uploaded again. Offline the result is null.
 */
public class PhotosSending {
    private static final String TAG = "AK_PHOTOS_SENDING";
    private static final String URL_UPLOAD = "https://foto.photohost.example/ws/LKWsdl";
    private static final int CHUNK_SIZE = 256 * 1024;
    /** Tries of one chunk whose MD5 the service did not confirm. */
    private static final int CHUNK_TRIES = 3;

    public static List<String> sendPhotos(List<MessagePhoto> photos) throws Exception {
        return send(null, photos, -1);
    }

    /**
     * compress is the JPEG quality the images are re-encoded with; a file that is no image goes
     * as it is.
     */
    public static List<String> sendPhotos(List<MessagePhoto> photos, int compress) throws Exception {
        return send(null, photos, compress);
    }

    /**
     * The message is saved after each uploaded photo, so an interrupted pass resumes with the
     * photos not yet sent; MainActivity.isStopTask ends the pass early.
     */
    public static List<String> sendPhotos(Message message, List<MessagePhoto> photos) throws Exception {
        return send(message, photos, -1);
    }

    /**
     * Uploads the files of a big-file message, then attaches them to its document
     * (SendFilesInCheckList). The message is marked sent, or gets the error text, and is saved.
     */
    public static void sendBigSizeFiles(Message message, List<MessagePhoto> photos) throws Exception {
        List<String> paths = sendPhotos(message, photos);
        if (paths == null) {
            return;
        }
        if (MainActivity.isStopTask) {
            MainActivity.isStopTask = false;
            return;
        }
        XMLCreationAK xml = new XMLCreationAK();
        String request = xml.SendFilesInCheckList(message);
        String response = HttpHelper.sendRequest("https://1c.service.example/rst_upp_services/ws/archiveclientnew", request);
        if (xml.parseTransferDataResponse(response)) {
            message.setSent(true);
        } else {
            message.setErrorMessage(AsyncTaskSendMessages.ErrorSendingMessage);
        }
        LocalStorage.updateOrAddMessage(message);
    }

    private static List<String> send(Message message, List<MessagePhoto> photos, int compress) throws Exception {
        if (!HttpHelper.isOnline()) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        if (photos == null) {
            return paths;
        }
        for (MessagePhoto photo : photos) {
            if (message != null && MainActivity.isStopTask) {
                break;
            }
            if (photo.getExternalUrl() == null || photo.getExternalUrl().isEmpty()) {
                photo.setExternalUrl(upload(photo.getName(), read(photo.getLocalUrl(), compress)));
                if (message instanceof CheckListMessageITN) {
                    LocalStorage.updateOrAddMessageITN(message);
                } else if (message != null) {
                    LocalStorage.updateOrAddMessage(message);
                }
            }
            paths.add(ListUtils.URLEncode(photo.getExternalUrl()));
        }
        return paths;
    }

    /**
     * Sends the bytes in chunks of at most 256 KiB; the answer to the last one gives the URL.
     */
    private static String upload(String name, byte[] data) throws Exception {
        XMLCreationAK xml = new XMLCreationAK();
        int packall = Math.max(1, (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        String path = null;
        for (int packnum = 1; packnum <= packall; packnum++) {
            byte[] chunk = Arrays.copyOfRange(data, (packnum - 1) * CHUNK_SIZE, Math.min(data.length, packnum * CHUNK_SIZE));
            String request = xml.createImageRequest(name, Base64.encodeToString(chunk, Base64.NO_WRAP), md5(chunk), packnum, packall);
            Map<String, String> answer = null;
            for (int i = 0; i < CHUNK_TRIES; i++) {
                answer = xml.parseImageResponse(HttpHelper.sendRequest(URL_UPLOAD, request));
                if (!"ERROR".equals(answer.get("status"))) {
                    break;
                }
            }
            if (!"OK".equals(answer.get("status"))) {
                throw new IOException("Upload of " + name + ", chunk " + packnum + "/" + packall + ": " + answer.get("status"));
            }
            path = answer.get("path_href");
        }
        if (path == null) {
            throw new IOException("Upload of " + name + ": no path_href");
        }
        Log.d(TAG, "Uploaded " + name + " to " + path);
        return path;
    }

    /**
     * The bytes at localUrl (a content/file Uri or a path); with compress >= 0 an image is
     * re-encoded as JPEG of that quality.
     */
    private static byte[] read(String localUrl, int compress) throws IOException {
        Context context = App.getAppContext();
        Uri uri = Uri.parse(localUrl);
        InputStream in = uri.getScheme() == null ? new FileInputStream(localUrl) : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(localUrl);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            IoUtils.copyStream(in, out, null);
        } finally {
            in.close();
        }
        byte[] bytes = out.toByteArray();
        if (compress >= 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, compress, out);
                bytes = out.toByteArray();
            }
        }
        return bytes;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
