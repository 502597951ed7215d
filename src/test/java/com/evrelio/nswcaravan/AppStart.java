package com.evrelio.nswcaravan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The start command (README): starts one activity of the manifest as the device does, with the
 * intent extras given as -Dextras=key=value,key=value, lets loading run for -Dwait milliseconds,
 * running each IntentService the app starts as the device does, prints the texts on the screen and
 * the activities it started, and writes -Dshot (a PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "activity.BaseViewActivity");
        Class<? extends Activity> cls = Class.forName(name.startsWith("com.") ? name
                : "com.evrelio.nswcaravan." + name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppHarness.runUntil(Long.getLong("wait", 20000L), new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The device runs each IntentService the app starts.
                Intent service;
                while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    Class<?> sc = Class.forName(service.getComponent().getClassName());
                    if (IntentService.class.isAssignableFrom(sc)) {
                        Robolectric.buildIntentService(sc.asSubclass(IntentService.class), service).create().handleIntent();
                        System.out.println("=== ran service: " + sc.getName());
                    }
                }
                return false;
            }
        });
        System.out.println("=== " + cls.getName() + " shows:");
        for (String text : AppHarness.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text.replace('\n', ' '));
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("=== started: " + started);
        }
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        AppHarness.screenshot(activity, shot);
        System.out.println("=== screenshot: " + shot.getAbsolutePath());
    }
}
