package com.ixberix.insta_download;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app from its launcher entry, or as a share of -Dlink, answers the permission
 * prompt with Allow, and prints what each screen shows, with a PNG of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void Run() {
        Host.StandIn();
        // An empty default means a launcher start.
        String Link = System.getProperty("link", "");
        Host Phone = Link.isEmpty() ? new Host()
                : new Host(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Link));
        Show(Phone, "screen-1");
        // The permission screen stays on top only while storage is not yet granted; Allow then
        // moves on, and the next screen is shown as screen-2.
        if (Phone.Top() instanceof PermissionActivity) {
            Phone.Allow(true);
            Show(Phone, "screen-2");
        }
    }

    private static void Show(Host Phone, String Name) {
        // The decor view spans the whole window, so texts and picture cover everything shown.
        View Screen = Phone.Top().getWindow().getDecorView();
        System.out.println("== " + Phone.Top().getClass().getSimpleName());
        System.out.println("shows:   " + Host.Texts(Screen));
        System.out.println("toasts:  " + Phone.Toasts);
        for (Intent Outside : Phone.Outside) System.out.println("started: " + Outside);
        // Writes under target/ relative to the working folder; a failure here, such as a missing
        // folder or a zero-sized view, is printed instead of failing the run.
        try (FileOutputStream Out = new FileOutputStream("target/" + Name + ".png")) {
            Bitmap Shot = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
            Screen.draw(new Canvas(Shot));
            Shot.compress(Bitmap.CompressFormat.PNG, 100, Out);
            System.out.println("picture: target/" + Name + ".png");
        } catch (Exception e) {
            System.out.println("picture: none (" + e + ")");
        }
    }
}
