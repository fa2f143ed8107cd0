/*
 * Start screen with three buttons: pick a gallery image, open CameraActivity, or open
 * ResultActivity. On creation it also asks for storage read permission and shows a grayscale copy
 * of the app icon. The copy is made by the native gray method from native-lib, which the static
 * block loads when the class is first used.
 */
package com.lz.qscanner.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.lz.qscanner.R;

public class MainActivity extends Activity implements View.OnClickListener {

    static {
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // An empty request throws IllegalArgumentException; the picked image is read from storage.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        Button btn_select = findViewById(R.id.btn_select);
        Button btn_showResult = findViewById(R.id.btn_showResult);
        Button btn_camera = findViewById(R.id.btn_camera);
        btn_select.setOnClickListener(this);
        btn_showResult.setOnClickListener(this);
        btn_camera.setOnClickListener(this);


        // The cast needs app_icon to be a bitmap drawable; any other drawable type would throw
        // ClassCastException.
        Drawable appIcon = getResources().getDrawable(R.drawable.app_icon);
        Bitmap bitmapOrg = ((BitmapDrawable) appIcon).getBitmap();
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        // Pixels are read row by row as packed ARGB ints with a stride of width, e.g. a 48x48 icon
        // gives 2304 entries.
        int[] pix = new int[width * height];

        bitmapOrg.getPixels(pix, 0, width, 0, 0, width, height);

        // The native call returns the converted pixels, which are written back with the same
        // stride into an RGB_565 bitmap, a format with no alpha channel.
        int[] resultInt = gray(pix, width, height);
        Bitmap resultImg = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        resultImg.setPixels(resultInt, 0, width, 0, 0, width, height);

        ImageView img2 = findViewById(R.id.img2);
        img2.setImageBitmap(resultImg);
    }

    /**
     * Implemented in the native-lib library loaded in the static block.
     */
    public native int[] gray(int[] buf, int w, int h);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                // Request code 0 marks the gallery pick in onActivityResult.
                Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(choosePictureIntent, 0);
                break;
            case R.id.btn_camera:
                Intent cameraIntent = new Intent(this,CameraActivity.class);
                startActivity(cameraIntent);
                break;
            case R.id.btn_showResult:
                Intent showResultIntent = new Intent(this,ResultActivity.class);
                startActivity(showResultIntent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final Uri uri = data.getData();
            // A content URI is resolved to a file path through the DATA column of its first row;
            // other URIs use their path directly.
            if (uri != null && "content".equals(uri.getScheme())) {
                Cursor cursor = this.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                cursor.moveToFirst();
                final String imgPath = cursor.getString(0);
                cursor.close();
            } else {
                final String path = uri.getPath();
            }
            new Thread(){
                @Override
                public void run() {
                    super.run();
                }
            }.start();
        }
    }
}
