// Stand-in for Android-Image-Cropper's crop screen: crops the image to the aspect ratio asked (keeps it whole where
// none is), writes it as a file in the app's cache and gives back that file's uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int aspectX = getIntent().getIntExtra("aspectX", 0), aspectY = getIntent().getIntExtra("aspectY", 0);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image == null) {
                throw new IOException("Not an image: " + getIntent().getData());
            }
            int width = image.getWidth(), height = image.getHeight();
            // Crops centered by itself with no screen for the user to move or resize the frame,
            // unlike the library's crop screen.
            if (aspectX > 0 && aspectY > 0) {
                width = Math.min(width, height * aspectX / aspectY);
                height = width * aspectY / aspectX;
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent());
        }
        finish();
    }
}
