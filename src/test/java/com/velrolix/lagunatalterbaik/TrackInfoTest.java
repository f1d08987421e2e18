/*
 * Robolectric tests that open a playlist row's info action from its context menu and check the
 * info dialog that follows a progress dialog. Asset tracks read metadata through the shadow
 * retriever, and live streams read figures from a local Server's status page. The tests cover an
 * asset track, a page recreated mid-lookup, a stream page, a failed server that is not asked
 * twice, and cancelling before the server replies.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class TrackInfoTest extends Fixture {
    /**
     * Expected texts are joined with this separator; a title and its metadata title sit with one
     * blank line between them.
     */
    private static final String SEP = System.getProperty("line.separator");

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The info dialog is an AlertDialog; the progress dialog is one too, so it is told apart. */
    private static boolean isInfo(Dialog dialog) {
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog);
    }

    private void askInfo(int row) {
        // The tests use menu item 6 on a row to start the info lookup.
        select(contextItem(row, 6));
    }

    /** Waits for the info dialog that follows the lookup. */
    private Dialog infoDialog() {
        // The latest dialog is the progress dialog at first, so an AlertDialog that is not a
        // ProgressDialog showing here means the background lookup has finished.
        Host.await(() -> isInfo(dialog()) && dialog().isShowing());
        return dialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view yields null, so a test can assert that a section is absent, such as
        // artist_text for a track whose metadata has no artist.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsOwnMetadata() throws Exception {
        launch();
        // Each asset descriptor becomes the key "asset@" plus its start offset, so metadata added
        // below under the same key is what the retriever returns for track01.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio202009/playlist_677080_495624_202009/track01.mp3")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
            ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(),
                    MediaMetadataRetriever.METADATA_KEY_BITRATE, "32000");
        }
        askInfo(0);
        Dialog info = infoDialog();
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertEquals("Morning Tal" + SEP + SEP + "Sunrise", field(info, R.id.title_text));
        assertEquals("A quiet start to the day.", field(info, R.id.description_text));
        // A bitrate of 32000 bps is shown divided by 1000, as 32 kbps.
        assertTrue(field(info, R.id.shoutcast_text).contains("Bitrate: 32 kbps"));
        assertEquals(null, field(info, R.id.artist_text));
    }

    @Test
    public void anAssetLookupGoesOnAfterThePageIsRecreated() {
        launch();
        page.onContextItemSelected(contextItem(0, 6));
        page = controller.recreate().get();
        // Android restores the progress dialog as the page comes back; Robolectric restores none.
        page.showDialog(3);
        host.run();
        assertEquals("Morning Tal", field(infoDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsServersFigures() throws Exception {
        try (Server server = new Server(200, "text/html",
                "<html><body>12,1,30,100,9,128,Tal Song, live</body></html>".getBytes(), false)) {
            launch();
            playlist().getItem(4).uri = server.url("/;stream.mp3");
            askInfo(4);
            Dialog info = infoDialog();
            assertEquals("Tal Radio" + SEP + SEP + "Tal Song, live", field(info, R.id.title_text));
            assertEquals(String.join(SEP, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                    "Max listeners: 100", "Bitrate: 128 kbps"), field(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void aFailedStreamServerShowsTheTitleAloneAndIsNotAskedAgain() throws Exception {
        try (Server server = new Server(404, "text/html", "<html>gone</html>".getBytes(), false)) {
            launch();
            playlist().getItem(4).uri = server.url("/;stream.mp3");
            askInfo(4);
            Dialog info = infoDialog();
            assertEquals("Tal Radio", field(info, R.id.title_text));
            assertEquals(null, field(info, R.id.shoutcast_text));
            info.dismiss();

            askInfo(4);
            Host.idle();
            assertTrue(isInfo(dialog()) && dialog().isShowing());
            // One hit after two requests shows that the failed result was remembered and the
            // second dialog was built without a new request.
            assertEquals(1, server.hits.get());
        }
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() throws Exception {
        try (Server server = new Server(200, "text/html", "<html><body>1,1,1,1,1,1,x</body></html>".getBytes(), true)) {
            launch();
            playlist().getItem(4).uri = server.url("/;stream.mp3");
            askInfo(4);
            Dialog progress = dialog();
            // Waiting for the first hit puts the cancel in the middle of the lookup, not before
            // the request is sent.
            Host.await(() -> server.hits.get() == 1);
            progress.cancel();
            // Opening the gate lets the held reply arrive after the cancel, and the sleep and idle
            // give a late result time to post a dialog, which the loop then shows never appeared.
            server.gate.countDown();
            Thread.sleep(300);
            Host.idle();
            assertFalse(progress.isShowing());
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(isInfo(shown));
            }
        }
    }
}
