package com.syrelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part of launching the app (see README). Runs only when named:
 * {@code mvn -B test -Dtest=Start [-Dsyrelia.port=8089] [-Dsyrelia.login=e-mail:password]}.
 * With a login it types it into the login screen, as a user would, before the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host(Integer.getInteger("syrelia.port", 0));
        System.out.println("book service replacement: " + host.server.baseUrl());
        Activity activity = host.launch();
        String login = System.getProperty("syrelia.login");
        if (login != null && activity.findViewById(R.id.username) != null) {
            ((EditText) activity.findViewById(R.id.username)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) activity.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
            host.click(R.id.login_loginButton);
            activity = host.current();
        }
        System.out.println("screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // the display's part: a first frame starts Fresco's fade-ins and the carousel's scroll, a later one shows them done
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
        host.stop();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 || view instanceof EditText) {
            String id = view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId());
            System.out.println(id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
