/*
 * Stores and reads cached images as PNG files in the app's private directory from
 * getDir("GWDNEW"), keyed by a caller-chosen name with ".png" appended. saveToSdCard writes a
 * bitmap once and never overwrites it. imageExist, getImageBitmap, getImageBitmapFeed,
 * getImageFullInternalPath and deleteImage resolve the same name to the same file. getImageFile
 * and checkifImageExists look instead in a "gwd" subfolder for a ".jpg" file. Every method builds
 * its path from RunningParams.getMainContext(), so that context must be available.
 */
package ru.torledex.rszone;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.torledex.rszone.data.FireBaseLoader;

/**
 * Класс, обеспечивающий хранение и получение картинок.
 */

public class ImageStorage {
    /**
     * Directory name passed to getDir, which stores it under an "app_" prefix; changing it leaves
     * files cached under the old name unreachable.
     */
    public static String filepath = "GWDNEW";

    // Непосредственное сохранение изображения и имени изображения в папку.

    public static String saveToSdCard(Bitmap bitmap, String filename) {
        FireBaseLoader.getInstance();
        String stored = null;

        ContextWrapper cw = new ContextWrapper(RunningParams.getMainContext());
        // путь /data/data/APP_PACKAGE/app_DIRECTORY_NAME
        File directory = cw.getDir(filepath, Context.MODE_APPEND);
        File myInternalFile = new File(directory, filename + ".png");
        // An existing file is left untouched, so replacing a cached image needs deleteImage first;
        // a null bitmap writes nothing.
        if (bitmap != null && !(myInternalFile.exists())) {
            FileOutputStream fos = null;

            try {

                Log.e("Замеры", "30 " + Helper.formatDateInsertFeedSend(new Date(), "yyyy-MM-dd HH:mm:ss"));
                fos = new FileOutputStream(myInternalFile);
                // Используем метод сжатия для записи сжатой версии в поток
                //В первый параметр (quality)  в методе compress передать значение от 0 до 100. 0 — показывает на то, что изображение нужно максимально сжать, мы получим файл меньшего размера по сравнению с исходным.
                bitmap.compress(Bitmap.CompressFormat.PNG, 40, fos);
                Log.e("Замеры", " Сохраняю в " + filename);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Если мы используем файл, необходимо закрыть
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return stored;
    }

    //Получение картинки из приложения

    public static Bitmap getImageBitmap(String imagename) {
        Bitmap myBitmap = null;
        ContextWrapper cw = new ContextWrapper(RunningParams.getMainContext());
        try {
            File directory = cw.getDir(filepath, Context.MODE_APPEND);
            if (!directory.exists()) {
                return null;
            }
            File mediaImage = new File(directory, imagename + ".png");
            // decodeFile returns null when the file is missing or cannot be decoded, so a null
            // result also means "not cached".
            myBitmap = BitmapFactory.decodeFile(mediaImage.getAbsolutePath());
            return myBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myBitmap;
    }

    /**
     * Same lookup as getImageBitmap; the only difference is that it also logs the exception.
     */
    public static Bitmap getImageBitmapFeed(String imagename) {
        Bitmap myBitmap = null;
        ContextWrapper cw = new ContextWrapper(RunningParams.getMainContext());
        try {
            File directory = cw.getDir(filepath, Context.MODE_APPEND);
            if (!directory.exists()) {
                return null;
            }
            File mediaImage = new File(directory, imagename + ".png");

            myBitmap = BitmapFactory.decodeFile(mediaImage.getAbsolutePath());
            return myBitmap;

        } catch (Exception e) {
            Log.e("ImageStorage", "Exception " + e);
            e.printStackTrace();
        }
        return myBitmap;
    }

    public static File getImageFile(String imagename) {
        File mediaImage = null;

        ContextWrapper cw = new ContextWrapper(RunningParams.getMainContext());
        try {
            File directory = cw.getDir(filepath, Context.MODE_APPEND);
            if (!directory.exists()) {
                return null;
            }
            // Looks in the gwd subfolder for a .jpg, unlike the .png files the other methods
            // handle; the File is returned even if no such file exists.
            mediaImage = new File(directory.getPath() + "/gwd/" + imagename + ".jpg");
            return mediaImage;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaImage;
    }

    public static boolean checkifImageExists(String imagename) {
        Bitmap b = null;
        File file = getImageFile(imagename);
        String path = file != null ? file.getAbsolutePath() : null;
        // Existence is judged by decoding, so a missing or corrupt file gives null and therefore
        // false.
        if (path != null) b = BitmapFactory.decodeFile(path);
        return b != null && !b.equals("");
    }

    public static void deleteImage(String filename) {
        ContextWrapper cw = new ContextWrapper(RunningParams.getMainContext());
        try {
            File directory = cw.getDir(filepath, Context.MODE_APPEND);
            File mediaImage = new File(directory, filename + ".png");

            if (mediaImage.exists()) {
                mediaImage.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks the file only, without decoding, so a truncated or corrupt file still counts as
     * existing.
     */
    public static boolean imageExist(String filename) {
        boolean isExists = false;
        ContextWrapper cw = new ContextWrapper(RunningParams.getMainContext());
        try {
            File directory = cw.getDir(filepath, Context.MODE_APPEND);
            if (!directory.exists()) {
                return false;
            }
            File mediaImage = new File(directory, filename + ".png");

            if (mediaImage.exists()) {
                isExists = true;

                Log.e("ImageStorage", "imageExist exist ");
                return true;
            }
        } catch (Exception e) {
            Log.e("ImageStorage", "imageExist Exception " + e);
            e.printStackTrace();
        }
        Log.e("ImageStorage", "not exist ");
        return isExists;
    }


    public static String getImageFullInternalPath(String imageName) {
        try {
            String internal = "error";
            ContextWrapper cw = new ContextWrapper(RunningParams.getMainContext());
            File directory = cw.getDir(filepath, Context.MODE_APPEND);
            if (!directory.exists()) {
                return "error";
            }
            File mediaImage = new File(directory, imageName);
            if (mediaImage.exists()) {

                internal = "file://" + directory + "/" + imageName;
            } else {
                imageName += ".png";
                mediaImage = new File(directory, imageName);
                if (mediaImage.exists()) {
                    internal = "file://" + directory + "/" + imageName;
                }
            }
            return internal;
        } catch (Exception ex) {
            return "error";
        }
    }
}
