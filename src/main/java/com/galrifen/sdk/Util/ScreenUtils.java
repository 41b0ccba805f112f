/*
 * Captures what an activity's window currently shows into a bitmap, and writes a bitmap as a
 * timestamped PNG into the public Pictures directory. After writing, it asks the media scanner to
 * index the file, and the snapshot from the first method can be passed straight to the second.
 */
package com.galrifen.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenUtils {
    /**
     * 截取整个窗口(含状态栏区域)当前显示的内容
     */
    public static Bitmap snapShotWithStatusBar(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because before layout its width or height is 0
        // and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 保存到相册目录, 帐号密码留给用户
     */
    public static void saveGoodBitmap(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The millisecond time in the name keeps successive saves from overwriting each other.
        File file = new File(dir, "quantum_" + System.currentTimeMillis() + ".png");
        // Any failure in this block, from creating the directory to writing the file, is only
        // logged, and the caller gets no result.
        try {
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The scan broadcast lets gallery apps list the new file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            Log.e("quantumSdk", "save picture fail: " + e.getMessage());
        }
    }
}
