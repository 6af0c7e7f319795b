package ru.torledex.rszone.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import ru.torledex.rszone.App;
import ru.torledex.rszone.HttpHelper;
import ru.torledex.rszone.ImageStorage;
import ru.torledex.rszone.ListUtils;

/**
 * Загрузка картинок через Universal Image Loader. Картинка по URL берется уменьшенной с сервиса
 * small.php (как в GetImages: 75 точек для аватаров, 475 для больших), показывается в ImageView и
 * сохраняется в ImageStorage под заданным именем; GetImage показывает уже сохраненную картинку.
 * The first getInstance initialises ImageLoader, which the rest of the app uses directly too.
 */
public class UniversalLoader {
    private static final String SMALL_URL = "https://foto.photohost.example/photo/small.php?file=";

    private static UniversalLoader instance;

    private final ImageLoader imageLoader;

    public static synchronized UniversalLoader getInstance() {
        if (instance == null) {
            instance = new UniversalLoader();
        }
        return instance;
    }

    private UniversalLoader() {
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            Context context = App.getAppContext();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .imageDownloader(new ServerImageDownloader(context))
                    .defaultDisplayImageOptions(options)
                    .build();
            imageLoader.init(config);
        }
    }

    /**
     * Every network fetch goes through HttpHelper.toServer, so the server setting applies to
     * images too.
     */
    private static class ServerImageDownloader extends BaseImageDownloader {
        ServerImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromNetwork(String imageUri, java.lang.Object extra) throws IOException {
            return super.getStreamFromNetwork(HttpHelper.toServer(imageUri), extra);
        }
    }

    /**
     * Имя, под которым картинка по этому URL хранится в ImageStorage: MD5 адреса в hex, один и тот
     * же для одного URL и годный для имени файла.
     */
    public static String GenerateImageName(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(String.valueOf(url).getBytes("UTF-8"));
            return String.format(Locale.US, "%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return String.valueOf(String.valueOf(url).hashCode());
        }
    }

    private static String smallUrl(String url, boolean largeImage) {
        return SMALL_URL + ListUtils.URLEncode(url) + (largeImage ? "&trumb=475" : "&trumb=75") + "&url=N";
    }

    /**
     * Stores the loaded bitmap under the name unless a copy is there already.
     */
    private static SimpleImageLoadingListener saveAs(final String imageName) {
        return new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && !ImageStorage.imageExist(imageName)) {
                    ImageStorage.saveToSdCard(loadedImage, imageName);
                }
            }
        };
    }

    // Загрузка картинки в хранилище без показа
    public void LoadImage(String url, String imageName) {
        imageLoader.loadImage(smallUrl(url, false), saveAs(imageName));
    }

    public void LoadImage(String url, ImageView imageView, String imageName) {
        LoadImage(url, imageView, imageName, false);
    }

    public void LoadImage(String url, ImageView imageView, String imageName, boolean largeImage) {
        imageLoader.displayImage(smallUrl(url, largeImage), imageView, saveAs(imageName));
    }

    public void LoadImage(String url, ImageView imageView, String imageName, boolean largeImage, DisplayImageOptions options) {
        imageLoader.displayImage(smallUrl(url, largeImage), imageView, options, saveAs(imageName));
    }

    // Аватар в большом размере (имя обычно id + "HD")
    public void LoadImageAvatarHD(String url, ImageView imageView, String imageName) {
        LoadImage(url, imageView, imageName, true);
    }

    public void LoadImageAvatarHD(String url, String imageName) {
        imageLoader.loadImage(smallUrl(url, true), saveAs(imageName));
    }

    /**
     * Shows the copy stored under the name; when there is none the view is left as it is.
     */
    public void GetImage(String imageName, ImageView imageView) {
        String path = ImageStorage.getImageFullInternalPath(imageName);
        if (!path.equals("error")) {
            imageLoader.displayImage(path, imageView);
        }
    }

    public void GetImage(String imageName, ImageView imageView, DisplayImageOptions options) {
        String path = ImageStorage.getImageFullInternalPath(imageName);
        if (!path.equals("error")) {
            imageLoader.displayImage(path, imageView, options);
        }
    }
}
