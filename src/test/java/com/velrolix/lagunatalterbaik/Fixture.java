/*
 * Base class for the page tests. Before each test the playlist manager's current playlist is
 * cleared. launch() builds a fresh Host, sets the page up through the activity lifecycle and lets
 * the host run. The click, tap and select helpers each run the host after their input, so tests
 * assert on finished work. sent() and states() read back the broadcasts the shadow application
 * recorded.
 */
package com.velrolix.lagunatalterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Opens the page as the app does, with the host's part done by Host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public abstract class Fixture {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Host host;
    protected ActivityController<Audio202009> controller;
    protected Audio202009 page;

    @Before
    public void clearManager() {
        // The current playlist is static, so without this a playlist from an earlier test would
        // carry over.
        Audio202009_PlaylistManager.setCurrentPlaylist(null);
    }

    protected void launch() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio202009.class).setup();
        page = controller.get();
        // The run lets the work the page starts while opening finish before the first assertion.
        host.run();
    }

    protected Playlist playlist() {
        // This is the adapter's own playlist, so edits to its items change what the page plays.
        return ((AudioListAdapter) list().getAdapter()).playlist;
    }

    protected RecyclerView list() {
        return page.findViewById(R.id.recycler);
    }

    protected String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    protected boolean shows(int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        page.findViewById(id).performClick();
        host.run();
    }

    protected void tapRow(int position) {
        // getChildAt counts the rows that are laid out, which equals the adapter position only
        // while the list shows its top.
        list().getChildAt(position).performClick();
        host.run();
    }

    /** The item of the row's context menu in that group, as a long press builds it. */
    protected MenuItem contextItem(int position, int group) {
        // The real context menu is built from the row's view, so only items the row offers appear.
        // The method returns null when none is in the group.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        list().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    protected void select(MenuItem item) {
        page.onContextItemSelected(item);
        host.run();
    }

    /** The broadcasts sent so far with that action. */
    protected List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        // Broadcasts are kept in send order, so indexes in the result follow that order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    protected List<String> states() {
        List<String> states = new ArrayList<>();
        // Each STATE_CHANGED broadcast contributes its STATE extra, in order. A broadcast without
        // the extra adds null.
        for (Intent intent : sent("com.velrolix.lagunatalterbaik.broadcast.STATE_CHANGED")) {
            states.add(intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.STATE"));
        }
        return states;
    }
}
