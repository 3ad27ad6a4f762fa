/*
 * Opens CustomGalleryActivity with the custom_gallery extra over a Movies folder built for the
 * test. It then checks which entries the gallery lists and which paths it returns after a series
 * of taps. Host starts without a sensor because no pressure is needed, and the main looper is
 * idled so the list is filled before it is read.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.sx.sxtrainer.view.Items.GalleryItem;
import com.sx.sxtrainer.view.activity.CustomGalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 3: the gallery screen opened by its own intent on a Movies folder made for the test. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void galleryListsTheMoviesFolderAndReturnsTheChosenFiles() throws Exception {
        // Three video files, one text file and a subfolder: the list must show the videos and the
        // folder but not notes.txt.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        new File(movies, "trips").mkdirs();
        for (String name : new String[]{"a.mp4", "b.mkv", "c.avi", "notes.txt"})
            new File(movies, name).createNewFile();
        new Host().withoutSensor().start();

        Intent open = new Intent(app, CustomGalleryActivity.class).putExtra("custom_gallery", true);
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = gallery.findViewById(R.id.custom_gallery_gridView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((GalleryItem) list.getAdapter().getItem(i)).getTitle());
        // The adapter's order is not part of the rule, so the titles are sorted before comparing.
        titles.sort(null);
        assertEquals(Arrays.asList("a.mp4", "b.mkv", "c.avi", "trips"), titles);

        // a second tap takes a file back out of the choice
        for (String name : new String[]{"a.mp4", "b.mkv", "c.avi", "b.mkv"})
            tap(list, name);
        gallery.findViewById(R.id.custom_gallery_ok_button).performClick();

        ShadowActivity shadow = shadowOf(gallery);
        // OK finishes the gallery with RESULT_OK and a videoList extra of absolute paths. b.mkv
        // was tapped twice, so only a.mp4 and c.avi remain.
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<String> chosen = shadow.getResultIntent().getStringArrayListExtra("videoList");
        chosen.sort(null);
        assertEquals(Arrays.asList(new File(movies, "a.mp4").getAbsolutePath(),
                new File(movies, "c.avi").getAbsolutePath()), chosen);
    }

    /**
     * getChildAt counts only visible children, so the first visible position is subtracted from
     * the adapter position; the test fails when no row has the title.
     */
    private static void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((GalleryItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        fail("no item " + title);
    }
}
