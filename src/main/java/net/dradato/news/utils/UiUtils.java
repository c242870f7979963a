package net.dradato.news.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dradato.news.MainApplication;

public class UiUtils {

    /** Saves the bitmap as a PNG file in the app's files, named by the id. */
    public static void saveBitmap(long id, Bitmap bitmap) {
        File file = new File(MainApplication.getInstance().getFilesDir(), id + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
        }
    }
}
