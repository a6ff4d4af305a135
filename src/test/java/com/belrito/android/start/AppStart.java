package com.belrito.android.start;

import static com.belrito.android.testing.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.ucone.androidtablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the launcher, then the screen it hands on to (signing in with
 * -Dapp.user and -Dapp.password when that is the sign-in form), and saves a picture of the main
 * screen as target/screen-(tablet|phone).png. -Dapp.form=tablet or phone picks the device.
 * Run it with the command the README gives; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String form = System.getProperty("app.form", "tablet");
        RuntimeEnvironment.setQualifiers("tablet".equals(form) ? "sw800dp-w1280dp-h800dp-land" : "w411dp-h891dp-port");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        if (!(screen instanceof MainActivity)) {
            ((EditText) screen.findViewById(R.id.login_user)).setText(System.getProperty("app.user", "alice"));
            ((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("app.password", "alice-secret"));
            screen.findViewById(R.id.login_button).performClick();
            final Activity form2 = screen;
            await("signed in", () -> shadowOf(form2).peekNextStartedActivity() != null);
            next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        }
        View decor = screen.getWindow().getDecorView();
        await("laid out", () -> decor.getWidth() > 0);
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen-" + form + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
