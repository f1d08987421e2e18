/*
 * Runs a Robolectric test class through JUnitCore so that the app's pages can be driven off a
 * device, then prints what the playlist page shows. Launch creates the Host before it builds the
 * page, so the services the page binds already answer when the page binds them. After each step it
 * calls host.run to deliver the intents the page started. print then reads the toolbar title, each
 * row, the track labels and the play button from the page's views.
 */
package com.velrolix.lagunatalterbaik;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app as Android would, in Robolectric, and prints what the screen shows;
 * then taps the first row and prints it again. Run it with mvn -q test-compile exec:exec.
 */
public final class AppStart {

    public static void main(String[] args) {
        run(Launch.class);
    }

    /** Runs the example class in Robolectric's sandbox, which only its test runner sets up. */
    static void run(Class<?> example) {
        Result result = new JUnitCore().run(example);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code follows the result: 0 when no test failed and 1 otherwise, after each
        // failure's trace has been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h780dp")
    public static class Launch {
        @Test
        public void launch() {
            Host host = new Host();
            // setup() takes the activity through create, start, resume and visible, so its views
            // exist before they are read.
            Audio202009 page = Robolectric.buildActivity(Audio202009.class).setup().get();
            // Delivers the service intents that the page started while it was set up, and lets
            // queued main-thread work run before the screen is read.
            host.run();
            print("The page opens:", page);
            RecyclerView list = page.findViewById(R.id.recycler);
            // Clicking child 0 calls the adapter's row listener with that row's adapter position,
            // which is 0 while the list is scrolled to the top.
            list.getChildAt(0).performClick();
            host.run();
            print("After a tap on the first row:", page);
        }
    }

    static void print(String heading, Audio202009 page) {
        System.out.println(heading);
        System.out.println("  toolbar: " + page.getTitle());
        ViewGroup list = page.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are numbered from 1 here; an activated row is the one the adapter marked as the
            // playlist's current index.
            System.out.println("  row " + (i + 1) + ": " + text(row, R.id.title)
                    + (row.isActivated() ? "  <- current" : ""));
        }
        System.out.println("  track: " + text(page.getWindow().getDecorView(), R.id.track_title)
                + "  " + text(page.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(page.getWindow().getDecorView(), R.id.time_total));
        // The play view is visible only while the page offers play, so a hidden play view is
        // printed as pause.
        System.out.println("  button: " + (page.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }

    private static String text(View parent, int id) {
        // The id must name a TextView under parent; a missing view or a view of another type makes
        // this throw.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
