package com.rennorio.explinecalc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Starts the app as the launcher does, with Robolectric playing Android: prints each row's
 * expression and result and saves a picture of the window to target/screen.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start extends AppDriver {
    @Test
    public void launch() throws Exception {
        start(true);
        for (int i = 0; i < rows().getChildCount(); i++) {
            System.out.println(i + ": " + text(i) + " = " + res(i));
        }

        View decor = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
