/*
 * Background task that downloads a thumbnail for a remote image path and decodes it into a Bitmap
 * off the main thread. Back on the main thread it shows the bitmap in an optional ImageView and
 * caches it through ImageStorage under the given name. The request URL is built from the encoded
 * path and passed through HttpHelper.toServer before connecting.
 */
package ru.torledex.rszone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.torledex.rszone.data.FireBaseLoader;

public class GetImages extends AsyncTask<Object, Object, Object> {
    /**
     * Sets the trumb value in the request: 475 when true, 75 otherwise.
     */
    private boolean largeImage = false;
    private String requestUrl;
    private Bitmap bitmap;
    private FileOutputStream fos;
    private ImageView view;
    LocalBroadcastManager broadcaster;
    private String imagename_;

    public GetImages(String url, ImageView view, String imagename_) {
        this.requestUrl = url;
        broadcaster = LocalBroadcastManager.getInstance(RunningParams.getMainContext());
        this.view = view;
        this.imagename_ = imagename_;
    }

    public GetImages(String url, ImageView view, String imagename_, boolean largeImage) {
        this.requestUrl = url;
        broadcaster = LocalBroadcastManager.getInstance(RunningParams.getMainContext());
        this.view = view;
        this.imagename_ = imagename_;
        this.largeImage = largeImage;
    }


    /**
     * Any failure (bad URL, network error, undecodable data) leaves bitmap null, and onPostExecute
     * then does nothing; the stream is closed even when decoding throws.
     */
    @Override
    public Object doInBackground(Object... arg0) {
        try {
            String requestURL ;
            if(largeImage) {
                requestURL = "https://foto.photohost.example/photo/small.php?file=" + ListUtils.URLEncode(requestUrl) + "&trumb=475&url=N";
            } else {
                requestURL = "https://foto.photohost.example/photo/small.php?file=" + ListUtils.URLEncode(requestUrl) + "&trumb=75&url=N";
            }
            URL url = new URL(HttpHelper.toServer(requestURL));
            URLConnection conn = url.openConnection();
            InputStream is = conn.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            FireBaseLoader.getInstance();
        }
        return null;
    }


    @Override
    public void onPostExecute(Object result) {
        // Skips both display and saving when a file with this name is already cached, so an
        // existing cached image is never overwritten or replaced on screen by this download.
        if (bitmap != null && !ImageStorage.imageExist(imagename_)) {
            if(view!=null) {
                view.setImageBitmap(bitmap);
            }
            ImageStorage.saveToSdCard(bitmap, imagename_);
        }
    }
}
