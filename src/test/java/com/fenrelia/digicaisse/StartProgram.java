/*
 * Launches the program for a person to look at, not to assert anything. A back-office server runs
 * on the default data folder and port, and the host runs the launcher. waitFor with a condition
 * that is never true is used as a plain pause, giving the program time to settle before the screen
 * is read. The server is stopped in finally, whatever fails in between.
 */
package com.fenrelia.digicaisse;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import backoffice.BackOfficeServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program on its host, with the back-office stand-in running: the launcher activity
 * under Robolectric, followed to the screen it reaches (with -Dlogin=... -Dpassword=..., logged
 * in from the login screen). Prints that activity and its fragments, and saves the screen to
 * target/screen.png. Run with: mvn test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartProgram {
    @Test
    public void start() throws Exception {
        BackOfficeServer server = new BackOfficeServer(new File(BackOfficeServer.DATA), BackOfficeServer.PORT).start();
        try {
            Host host = new Host(SplashScreen_.class);
            // Runs the host for one full second so the splash screen can move on to the login
            // screen or further.
            host.waitFor(() -> false, 1000);
            String login = System.getProperty("login");
            // Logs in only when a login property is given and the launcher actually stopped on the
            // login screen. Otherwise the reached screen is reported as it is.
            if (login != null && host.activity instanceof ActivityLogin) {
                ((EditText) host.activity.findViewById(R.id.editLogin)).setText(login);
                ((EditText) host.activity.findViewById(R.id.editPassword)).setText(System.getProperty("password", ""));
                host.activity.findViewById(R.id.btnLogin).performClick();
                // The result is ignored: if the dashboard never shows, the report describes
                // wherever the program stopped.
                host.waitFor(Application.class, 20000);
                host.waitFor(() -> false, 1000);
            }
            Activity activity = host.activity;
            System.out.println("Activity: " + activity.getClass().getName());
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                System.out.println("Fragment: " + fragment.getClass().getName() + (fragment.isVisible() ? "" : " (hidden)"));
            }
            View screen = activity.getWindow().getDecorView();
            // Sized from the laid-out decor view, whose size follows the @Config qualifiers.
            // Native graphics mode is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: target/screen.png");
        } finally {
            server.stop();
        }
    }
}
