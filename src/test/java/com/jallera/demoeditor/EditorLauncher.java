/*
 * Runs the editor end to end under Robolectric, chosen with -Dtest rather than as part of the
 * suite, so the screen can be looked at as an image. It writes the optional server line to the
 * config file the activity reads, launches NeuralActivity on the photo from -Dphoto, lets the main
 * looper run, then renders the window into a PNG.
 */
package com.jallera.demoeditor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jallera.demoeditor.neurallib.NeuralActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

import imageloader.ImageUtils;

/**
 * The start under Robolectric, as a photo picker would: run it as
 * mvn -q test -Dtest=EditorLauncher -Dphoto=a.jpg [-Dserver=host,port[,seconds]]
 * It writes -Dserver as config.inf, opens NeuralActivity on the photo, saves a PNG of its window
 * under target/ and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class EditorLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        if (server != null) {
            // Written before launch so the activity finds it, in the same artconfig folder
            // NeuralActivityTest writes; the text is the host,port[,seconds] value as given plus a
            // newline.
            try (Writer writer = new FileWriter(new File(ImageUtils.getDirectory(context, "", "/artconfig"), "config.inf"))) {
                writer.write(server + "\n");
            }
        }
        Intent intent = new Intent(context, NeuralActivity.class)
                .putExtra("selectedImagePath", new File(System.getProperty("photo")).getAbsolutePath())
                .putExtra("MAX_SIZE", 1024);
        ActivityController<NeuralActivity> controller = Robolectric.buildActivity(NeuralActivity.class, intent).setup();
        // Two seconds of simulated main-looper time let posted and delayed main-thread work run
        // before the capture; work on other threads is not waited for.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View window = controller.get().getWindow().getDecorView();
        // The window's size comes from the w360dp-h720dp qualifiers, so the PNG has the same size
        // on every run.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // A relative path, resolved against the working directory and made absolute for printing.
        File png = new File("target/editor.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png);
    }
}
