/*
 * Tests the SelectSound ringtone picker against a fake media provider and Robolectric's media
 * player shadow. Setup opens the picker with the second tone as the current one and idles the main
 * looper. The tests then check the highlight, the looping preview a tap starts, and how OK, Exit
 * and leaving the screen end the preview and set the result.
 */
package com.norbenor.tingbell;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SelectSoundTest {

    /** The phone's media store, with three ringtones on the internal volume. */
    public static class MediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Each row supplies four values matched in order to the requested columns, so the
            // picker's query must ask for exactly four columns or addRow fails.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only URIs whose first path segment is internal get rows; queries on other volumes
            // return an empty cursor, which keeps the list at three tones.
            if (uri.getPathSegments().get(0).equals("internal")) {
                cursor.addRow(new Object[]{1, "Chime", "Chime", "chime"});
                cursor.addRow(new Object[]{2, "Ding", "Ding", "ding"});
                cursor.addRow(new Object[]{3, "Gong", "Gong", "gong"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private ActivityController<SelectSound> controller;
    private ListView list;

    @Before
    public void openPickerOnSecondTone() {
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // Every data source gets a 1000 ms duration and no preparation delay, so the shadow player
        // can prepare and play any tone URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tone(2));
        controller = Robolectric.buildActivity(SelectSound.class, intent).setup();
        list = controller.get().findViewById(R.id.ringtone_listview);
        // Work posted during setup has run before any test reads the list rows.
        shadowOf(getMainLooper()).idle();
    }

    private Uri tone(int id) {
        return Uri.parse("content://media/internal/audio/media/" + id);
    }

    private boolean highlighted(int position) {
        // A row counts as highlighted only when its background is a ColorDrawable of exactly the
        // list_selected color.
        int selected = RuntimeEnvironment.getApplication().getColor(R.color.list_selected);
        return ((ColorDrawable) list.getChildAt(position).getBackground()).getColor() == selected;
    }

    /** Taps the third row and returns the preview that starts. */
    private MediaPlayer tapThird() {
        // Position 2 is the third row, Gong.
        shadowOf(list).performItemClick(2);
        shadowOf(getMainLooper()).idle();
        assertTrue(highlighted(2) && !highlighted(1));
        // Reads the activity's private mediaPlayer field by reflection, so renaming that field
        // breaks these tests.
        MediaPlayer preview = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        assertTrue(preview.isPlaying() && preview.isLooping());
        return preview;
    }

    @Test
    public void highlightsCurrentToneAndReturnsTheTappedOne() {
        assertEquals(3, list.getCount());
        assertEquals("Ding", ((TextView) list.getChildAt(1).findViewById(R.id.ringtone_name)).getText().toString());
        assertTrue(highlighted(1) && !highlighted(0));

        MediaPlayer preview = tapThird();
        controller.get().findViewById(R.id.ok_button).performClick();
        // Pressing OK must release the preview, leaving the shadow player in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // The picked URI is the tapped tone, not the existing one passed in setup.
        assertEquals(tone(3), shadowOf(controller.get()).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
    }

    @Test
    public void okWithNoCurrentToneAndNoTapClosesWithNoResult() {
        // Built without the existing-tone extra, so no tone is current and none is tapped before
        // OK.
        SelectSound picker = Robolectric.buildActivity(SelectSound.class, new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)).setup().get();
        picker.findViewById(R.id.ok_button).performClick();
        assertTrue(picker.isFinishing());
        // With nothing chosen, OK finishes with RESULT_CANCELED rather than returning a result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void exitStopsPreviewAndClosesWithNoResult() {
        MediaPlayer preview = tapThird();
        controller.get().findViewById(R.id.exit_button).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // Exit sets no result intent at all.
        assertNull(shadowOf(controller.get()).getResultIntent());
    }

    @Test
    public void leavingTheScreenStopsPreviewAndCloses() {
        MediaPlayer preview = tapThird();
        // Pausing then stopping, as when the user leaves the screen, must also release the preview
        // and finish the picker.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        assertTrue(controller.get().isFinishing());
    }
}
