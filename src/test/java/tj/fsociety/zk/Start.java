/*
 * Robolectric test that sets up Splash, polls until it starts another activity, and prints the
 * "response" string saved in its "zk" preferences and that activity's short class name. When the
 * started activity is PlanA, it is built from the same intent, and the first three fields of each
 * entry in its songs list are printed once the list is filled. main runs the test under JUnit and
 * exits with 0 on success and 1 otherwise.
 */
package tj.fsociety.zk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's launcher, Splash, and follows it to the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, because a lambda may
        // capture only effectively final locals.
        Wait.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        System.out.println("Config: " + splash.getSharedPreferences("zk", 0).getString("response", "(none, fetch failed)"));
        System.out.println("Splash opened " + next[0].getComponent().getShortClassName());
        if (next[0].getComponent().getClassName().equals(PlanA.class.getName())) {
            PlanA planA = Robolectric.buildActivity(PlanA.class, next[0]).setup().get();
            Wait.until(() -> !planA.songs.isEmpty());
            for (String[] song : planA.songs)
                System.out.println(song[0] + " - " + song[1] + "  " + song[2]);
        }
    }
}
