/*
 * Drives MainAppActivity through the media jobs: choosing film or slides, the video and folder
 * lists with the custom gallery, online films, and playback in work and rest modes. Each test
 * first builds files on the emulated external storage, settings and database rows, then starts the
 * app with startApp. It clicks the real views and idles the main looper after each step. Pressure
 * comes from pushing levels into GeneralClient's history rather than from a sensor, and play opens
 * the player directly. closeApp tears down the activity and the static state after each test.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sx.sxtrainer.chart.AppState;
import com.sx.sxtrainer.chart.ImageCounter;
import com.sx.sxtrainer.data.PlaybackConfig;
import com.sx.sxtrainer.data.SampleRecord;
import com.sx.sxtrainer.data.TrialResult;
import com.sx.sxtrainer.database.dao.FilmListDao;
import com.sx.sxtrainer.database.dao.SessionDao;
import com.sx.sxtrainer.database.dao.SlideshowListDao;
import com.sx.sxtrainer.session.GeneralClient;
import com.sx.sxtrainer.session.MediaMode;
import com.sx.sxtrainer.settings.AppSettings;
import com.sx.sxtrainer.view.Items.GalleryItem;
import com.sx.sxtrainer.view.activity.CustomGalleryActivity;
import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.fragments.FilmsOnlineFragment;
import com.sx.sxtrainer.view.fragments.MovieInfoFragment;
import com.sx.sxtrainer.view.fragments.MovieSlideFragment;
import com.sx.sxtrainer.view.fragments.SelectFolderFragment;
import com.sx.sxtrainer.view.fragments.SelectVideoFragment;
import com.sx.sxtrainer.view.fragments.ShowMediaFragment;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The media jobs: film or slides, the video and folder lists with the gallery, online films, playback. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The uri the video list shows for the film bundled with the app; the tests expect it as the
     * first row.
     */
    private static final String BUNDLED_FILM = "android.resource://com.sx.sxtrainer/raw/video";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings prefs = new AppSettings(app);
    /**
     * Kept so that closeApp can take the activity down and openGallery and returnResult can pause
     * and resume it.
     */
    private ActivityController<MainAppActivity> controller;
    private MainAppActivity activity;
    /**
     * The slide last seen on the player's ViewFlipper; slideAnimation starts an in-animation only
     * when the displayed child differs from it.
     */
    private int shownSlide;

    @After
    public void closeApp() {
        // controller stays null when a test fails before startApp.
        if (controller != null)
            controller.pause().stop().destroy();
        // Host.reset puts the static state back, because it outlives the test in this JVM.
        Host.reset();
    }

    // ---- the jobs ----

    @Test
    public void filmOrSlidesChoiceIsStoredPerUserAndOpensItsList() {
        // The tests run as user 2, so the choice must land in the _two key while user 1's key
        // keeps 1.
        startApp(2, true);
        click(activity, R.id.left_menu_movie_button);
        assertTrue(shown() instanceof MovieSlideFragment);

        click(activity, R.id.movie_slide_slide_button);
        assertEquals(2, prefs.readInt("select_media_two"));
        assertEquals(1, prefs.readInt("select_media_one"));
        // The slide list button opens the folder list, screen 13.
        click(activity, R.id.movie_slide_slide_select_button);
        assertTrue(shown() instanceof SelectFolderFragment);
        assertEquals(Integer.valueOf(13), FragmentNavigator.getInstance().currentFragmentId());
    }

    @Test
    public void videoListAddsGalleryFilmsDeletesAndSelects() throws Exception {
        // Two videos and a text file in Movies; the gallery must offer only the two videos.
        File movies = folder("Movies");
        File first = file(movies, "first.mp4");
        File second = file(movies, "second.mp4");
        file(movies, "notes.txt");
        startApp(1, true);
        // A session row for user 1, series 1, so that selecting a film has a row to update.
        storeSession();
        click(activity, R.id.left_menu_movie_button);
        // The second tap on the already chosen film button opens the video list, which at first
        // holds only the bundled film.
        click(activity, R.id.movie_slide_film_button);
        click(activity, R.id.movie_slide_film_button);
        assertTrue(shown() instanceof SelectVideoFragment);
        assertEquals(Collections.singletonList(BUNDLED_FILM), labels(videoList()));

        click(activity, R.id.select_video_add_button);
        // openGallery checks that the app asked for the gallery in film mode, then starts it with
        // that request.
        CustomGalleryActivity gallery = openGallery(true);
        ListView items = (ListView) gallery.findViewById(R.id.custom_gallery_gridView);
        assertEquals(2, items.getCount());
        tapRow(items, 0);
        tapRow(items, 1);
        // OK returns both chosen paths, and returnResult hands them to the main screen.
        click(gallery, R.id.custom_gallery_ok_button);
        returnResult(gallery);

        ListView list = videoList();
        List<String> films = labels(list);
        assertEquals(BUNDLED_FILM, films.get(0));
        assertTrue(films.containsAll(Arrays.asList(first.getPath(), second.getPath())));
        // After adding, the checked position is 2, the last of the three rows.
        assertEquals(2, list.getCheckedItemPosition());
        // an unchecked row's text reads dark on its white background
        idle(0);
        // A red channel below 128 is the test's measure of dark text.
        assertTrue(Color.red(((TextView) list.getChildAt(1)).getCurrentTextColor()) < 128);

        list.setItemChecked(0, true);
        // Deleting the bundled film is refused with a toast. Deleting first.mp4 leaves the bundled
        // film and second.mp4, both in the list and in the two FilmListDao rows for user 1.
        click(activity, R.id.select_video_delete_button);
        assertEquals(app.getString(R.string.cant_delete_default), ShadowToast.getTextOfLatestToast());
        list.setItemChecked(films.indexOf(first.getPath()), true);
        click(activity, R.id.select_video_delete_button);
        assertEquals(Arrays.asList(BUNDLED_FILM, second.getPath()), labels(list));
        assertEquals(2, new FilmListDao(app).getFilms(1).size());

        list.setItemChecked(1, true);
        // Selecting row 1 stores its path as user 1's current video and writes it to the session
        // row. The start offset goes from 9000 to 0, while amplification 3 stays.
        click(activity, R.id.select_video_select_button);
        assertEquals(second.getPath(), prefs.readString("cur_video_one"));
        PlaybackConfig row = new SessionDao(app).getSession(1, 1);
        assertEquals(second.getPath(), row.getVideoUri());
        assertEquals(0, row.getStartOffset());
        assertEquals(3, row.getAmplification());
        assertTrue(shown() instanceof MovieSlideFragment);
    }

    @Test
    public void slideFoldersShowImageCountsAddAGalleryFolderAndSelect() throws Exception {
        // Holiday holds two images and a text file; countImages on the path of a file gives -1.
        File holiday = folder("Pictures/Holiday");
        file(holiday, "a.jpg");
        file(holiday, "b.png");
        file(holiday, "c.txt");
        assertEquals(-1, ImageCounter.countImages(new File(holiday, "c.txt").getPath()));
        folder("Pictures/Empty");
        startApp(1, true);
        storeSession();
        // A slideshow row for a folder that was never made; the list shows it as Gone (-1).
        addSlideshow(1, new File(Environment.getExternalStorageDirectory(), "Pictures/Gone").getPath());
        click(activity, R.id.left_menu_movie_button);
        click(activity, R.id.movie_slide_slide_button);
        click(activity, R.id.movie_slide_slide_button);
        assertTrue(shown() instanceof SelectFolderFragment);
        ListView list = (ListView) activity.findViewById(R.id.select_video_list_view);
        // Each row reads the folder name and its image count, and the first row, raw with 10, is
        // checked.
        assertEquals(Arrays.asList("raw (10)", "Gone (-1)"), rowTexts(list));
        assertEquals(0, list.getCheckedItemPosition());

        list.setItemChecked(0, true);
        click(activity, R.id.select_video_delete_button);
        assertEquals(app.getString(R.string.cant_delete_default), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.select_video_add_button);
        CustomGalleryActivity gallery = openGallery(false);
        ListView items = (ListView) gallery.findViewById(R.id.custom_gallery_gridView);
        // Tapping a folder in the folder gallery leaves the number of entries at 2.
        assertEquals(2, items.getCount());
        tapRow(items, labels(items).indexOf(holiday.getPath()));
        assertEquals(2, items.getCount());
        click(gallery, R.id.custom_gallery_ok_button);
        returnResult(gallery);

        list = (ListView) activity.findViewById(R.id.select_video_list_view);
        // The added folder joins the list as Holiday (2), counting only the two images, and
        // becomes the checked row.
        assertEquals(Arrays.asList("raw (10)", "Gone (-1)", "Holiday (2)"), rowTexts(list));
        assertEquals(2, list.getCheckedItemPosition());
        // Selecting the folder stores it as user 1's image path and sets the session row's slide
        // index to 0, while the start offset 9000 stays.
        click(activity, R.id.select_video_select_button);
        assertEquals(holiday.getPath(), prefs.readString("cur_image_path_one"));
        PlaybackConfig row = new SessionDao(app).getSession(1, 1);
        assertEquals(0, row.getSlideIndex());
        assertEquals(9000, row.getStartOffset());
        assertTrue(shown() instanceof MovieSlideFragment);
    }

    @Test
    public void onlineFilmIsAddedToTheListAndPlaysAsAYouTubeLink() throws Exception {
        startApp(1, true);
        storeSession();
        click(activity, R.id.left_menu_movie_button);
        click(activity, R.id.movie_slide_film_button);
        click(activity, R.id.movie_slide_film_button);
        click(activity, R.id.video_online_button);
        assertTrue(shown() instanceof FilmsOnlineFragment);
        ListView films = (ListView) activity.findViewById(R.id.films_online_list_view);
        // The online list holds three films, and the second is named Sintel.
        assertEquals(3, films.getCount());
        assertEquals("Sintel", rowTexts(films, R.id.videoName).get(1));

        tapRow(films, 1);
        // Adding Sintel puts its YouTube link after the bundled film and stores the name in
        // FilmListDao; selecting it makes it user 1's current video.
        click(activity, R.id.films_online_add_button);
        assertTrue(shown() instanceof SelectVideoFragment);
        String url = "https://www.youtube.com/watch?v=eRsGyueVLvQ";
        assertEquals(Arrays.asList(BUNDLED_FILM, url), labels(videoList()));
        assertEquals("Sintel", new FilmListDao(app).getFilms(1).get(1).getFilmName());
        click(activity, R.id.select_video_select_button);
        assertEquals(url, prefs.readString("cur_video_one"));

        // In work mode with a link, the YouTube view shows and the surface view stays hidden, once
        // the app's threads have posted their work and three seconds of pressure have passed.
        View player = play(MediaMode.WORK_SHOW_MEDIA).getView();
        waitForThreads();
        pressure(40, 3000);
        assertEquals(View.VISIBLE, player.findViewById(R.id.youtube_player_view).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.surfaceView).getVisibility());
        // The graph button writes the film and its offset into the session row. For a link the
        // offset reads as seconds played: 2 to 3 after three seconds of pressure.
        click(player.findViewById(R.id.graph_button));
        PlaybackConfig row = new SessionDao(app).getSession(1, 1);
        assertEquals(url, row.getVideoUri());
        assertTrue("seconds played: " + row.getStartOffset(), row.getStartOffset() >= 2 && row.getStartOffset() <= 3);
    }

    @Test
    public void filmPlaysInWorkModeWithTheLiveBarAndKeepsItsPositionInTheSession() throws Exception {
        // The clip is in user 1's film list and is the current video, and the media shadow gives
        // it a length of 60 seconds.
        File clip = file(folder("Movies"), "clip.mp4");
        addFilm(1, clip.getPath());
        prefs.writeString("cur_video_one", clip.getPath());
        Host.media(clip.getPath(), 60000);
        startApp(1, true);
        storeSession();
        // Intensity 0.4 must come out as the alpha of alphaView.
        GeneralClient.getInstance().setIntensity(0.4f);
        AppState.gainScaleY = 5;

        View player = play(MediaMode.WORK_SHOW_MEDIA).getView();
        assertEquals(View.VISIBLE, player.findViewById(R.id.graph_button).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.canselButton).getVisibility());
        // surfaceReady creates the surface and prepares each player the app makes; the first of
        // these is the film.
        List<MediaPlayer> players = surfaceReady(player);
        pressure(40, 2000);
        MediaPlayer film = players.get(0);
        assertTrue(film.isPlaying());
        int position = film.getCurrentPosition();
        // Playback resumes at the row's offset of 9000 ms, so after two seconds of pressure the
        // position is past 10500.
        assertTrue("played on from 9 s: " + position, position > 10500);
        // While the film plays, the live bar has a height and the border has a bottom margin.
        assertTrue(player.findViewById(R.id.staus_line_media_view).getLayoutParams().height > 0);
        assertTrue(((ViewGroup.MarginLayoutParams) player.findViewById(R.id.borderview).getLayoutParams()).bottomMargin > 0);
        assertEquals(0.4f, player.findViewById(R.id.alphaView).getAlpha(), 0);

        click(player.findViewById(R.id.graph_button));
        PlaybackConfig row = new SessionDao(app).getSession(1, 1);
        assertEquals(clip.getPath(), row.getVideoUri());
        // The saved offset matches the film's position within 100 ms, while amplification 3 and
        // slide index 4 stay as stored.
        assertEquals(position, row.getStartOffset(), 100);
        assertEquals(3, row.getAmplification());
        assertEquals(4, row.getSlideIndex());
    }

    // ---- the rules and branches they rest on ----

    @Test
    public void withoutStorageTheChoiceIsKeptAndStorageIsAskedFor() {
        // Storage is not granted; the test goes from the info screen (9) to choosing media.
        startApp(1, false);
        FragmentNavigator.getInstance().replaceFragment(activity, 9);
        assertTrue(shown() instanceof MovieInfoFragment);
        click(activity, R.id.chooseMediaButton);
        assertTrue(shown() instanceof MovieSlideFragment);
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();

        // The two taps store slides for user 1 and ask for READ_EXTERNAL_STORAGE instead of
        // opening the list; comparing with the earlier request shows a new one was made.
        click(activity, R.id.movie_slide_slide_button);
        click(activity, R.id.movie_slide_slide_button);
        assertEquals(2, prefs.readInt("select_media_one"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(before, asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertTrue(shown() instanceof MovieSlideFragment);
    }

    @Test
    public void galleryReturnsNothingWithoutAChoiceAndForgetsTheChoiceOfAFolderItLeaves() throws Exception {
        // A top-level film and one inside Movies/Trip, so the gallery lists a folder that can be
        // opened.
        File movies = folder("Movies");
        File top = file(movies, "top.mp4");
        File trip = file(folder("Movies/Trip"), "trip.mp4");
        folder("Pictures/Empty");
        startApp(1, true);
        click(activity, R.id.left_menu_movie_button);
        click(activity, R.id.movie_slide_film_button);
        click(activity, R.id.movie_slide_film_button);

        click(activity, R.id.select_video_add_button);
        CustomGalleryActivity gallery = openGallery(true);
        ListView items = (ListView) gallery.findViewById(R.id.custom_gallery_gridView);
        // OK with nothing chosen keeps the gallery open and shows the empty-folder toast.
        click(gallery, R.id.custom_gallery_ok_button);
        assertFalse(gallery.isFinishing());
        assertEquals(app.getString(R.string.empty_folder_msg), ShadowToast.getTextOfLatestToast());
        // top.mp4 is chosen, then Trip is opened and its row 0, trip.mp4, is chosen. Only trip.mp4
        // comes back, so leaving Movies dropped the choice of top.mp4.
        tapRow(items, labels(items).indexOf(top.getPath()));
        tapRow(items, labels(items).indexOf(trip.getParent()));
        tapRow(items, 0);
        click(gallery, R.id.custom_gallery_ok_button);
        assertEquals(Collections.singletonList(trip.getPath()), shadowOf(gallery).getResultIntent().getStringArrayListExtra("videoList"));
        returnResult(gallery);
        assertEquals(Arrays.asList(BUNDLED_FILM, trip.getPath()), labels(videoList()));

        // Switching to slides opens the folder gallery. OK with nothing chosen there finishes it
        // with RESULT_CANCELED, and the folder list keeps only raw (10).
        click(activity, R.id.select_video_close_button);
        click(activity, R.id.movie_slide_slide_button);
        click(activity, R.id.movie_slide_slide_button);
        click(activity, R.id.select_video_add_button);
        gallery = openGallery(false);
        click(gallery, R.id.custom_gallery_ok_button);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
        returnResult(gallery);
        assertEquals(Collections.singletonList("raw (10)"), rowTexts((ListView) activity.findViewById(R.id.select_video_list_view)));
    }

    @Test
    public void withoutANetworkOnlineFilmsShowTheHint() {
        // With no active network, the online screen shows its hint, hides the list, disables Add,
        // shows a toast and starts the Wi-Fi settings screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startApp(1, true);
        click(activity, R.id.left_menu_movie_button);
        click(activity, R.id.movie_slide_film_button);
        click(activity, R.id.movie_slide_film_button);
        click(activity, R.id.video_online_button);
        assertTrue(shown() instanceof FilmsOnlineFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.films_online_no_internet_text_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.films_online_list_view).getVisibility());
        assertFalse(activity.findViewById(R.id.films_online_add_button).isEnabled());
        assertEquals(app.getString(R.string.txtNoInternet), ShadowToast.getTextOfLatestToast());
        assertTrue(startedActions().contains(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    @Test
    public void atTheEndOfAFilmTheNextOfTheListPlaysTheBundledOneFromTheApp() throws Exception {
        File clip = file(folder("Movies"), "clip.mp4");
        addFilm(1, clip.getPath());
        prefs.writeString("cur_video_one", clip.getPath());
        // The clip lasts 2 s and the bundled film 30 s, so three seconds of pressure end the clip
        // and a second player starts on R.raw.video.
        Host.media(clip.getPath(), 2000);
        Host.media("android.resource://com.sx.sxtrainer/" + R.raw.video, 30000);
        startApp(1, true);
        // Film position 0 makes the clip start from its beginning.
        storeSession(0, 4);

        View player = play(MediaMode.WORK_SHOW_MEDIA).getView();
        List<MediaPlayer> players = surfaceReady(player);
        pressure(40, 3000);
        assertEquals(2, players.size());
        assertEquals(R.raw.video, shadowOf(players.get(1)).getSourceResId());
        assertTrue(players.get(1).isPlaying());

        click(player.findViewById(R.id.graph_button));
        // Saving then names the bundled uri both as the current video and in the session row.
        assertEquals(BUNDLED_FILM, prefs.readString("cur_video_one"));
        PlaybackConfig row = new SessionDao(app).getSession(1, 1);
        assertEquals(BUNDLED_FILM, row.getVideoUri());
    }

    @Test
    public void slidesGoOnFromTheSavedIndexAndTheNextFolderFollowsTheLastSlide() throws Exception {
        File holiday = folder("Pictures/Holiday");
        file(holiday, "a.jpg");
        file(holiday, "b.png");
        file(holiday, "c.jpg");
        File garden = folder("Pictures/Garden");
        file(garden, "d.jpg");
        // Two folders are in user 1's slideshow list, with slides chosen and Holiday as the
        // current folder.
        addSlideshow(1, holiday.getPath());
        addSlideshow(1, garden.getPath());
        prefs.writeInt("select_media_one", 2);
        prefs.writeString("cur_image_path_one", holiday.getPath());
        startApp(1, true);
        // Slide index 1 is the saved place, so the player opens on the second of Holiday's three
        // slides.
        storeSession(9000, 1);

        View player = play(MediaMode.WORK_SHOW_MEDIA).getView();
        ViewFlipper slides = (ViewFlipper) player.findViewById(R.id.contentViewFlipper);
        assertEquals(View.VISIBLE, slides.getVisibility());
        assertEquals(3, slides.getChildCount());
        assertEquals(1, slides.getDisplayedChild());
        pressure(40, 3500);
        // After 3.5 s of pressure the last Holiday slide is passed and Garden's single slide is
        // loaded.
        assertEquals(1, slides.getChildCount());

        // Saving makes Garden the current folder and resets the slide index to 0, while
        // amplification and start offset stay.
        click(player.findViewById(R.id.graph_button));
        assertEquals(garden.getPath(), prefs.readString("cur_image_path_one"));
        PlaybackConfig row = new SessionDao(app).getSession(1, 1);
        assertEquals(garden.getPath(), row.getSlideshowPath());
        assertEquals(0, row.getSlideIndex());
        assertEquals(3, row.getAmplification());
        assertEquals(9000, row.getStartOffset());
    }

    @Test
    public void restCountsDownAddsTenSecondsUpTo99AndCancelLeaves() throws Exception {
        prefs.writeInt("select_media_one", 2);
        startApp(1, true);
        storeSession();
        FragmentNavigator.getInstance().replaceFragment(activity, 9);
        // Rest mode replaces the info screen (9) with the player, which shows Cancel, hides the
        // graph button and holds ten slides.
        View player = play(MediaMode.RELAX_SHOW_MEDIA).getView();
        assertEquals(View.VISIBLE, player.findViewById(R.id.canselButton).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.graph_button).getVisibility());
        assertEquals(10, ((ViewFlipper) player.findViewById(R.id.contentViewFlipper)).getChildCount());
        TextView timer = (TextView) player.findViewById(R.id.textTimer);
        // The countdown starts between 15 and 20. Plus adds about ten, and the tolerance of 8 to
        // 10 allows for time passing.
        int start = Integer.parseInt(timer.getText().toString());
        assertTrue(start <= 20 && start >= 15);

        click(player.findViewById(R.id.plus_time_button));
        int added = Integer.parseInt(timer.getText().toString());
        assertTrue(added >= start + 8 && added <= start + 10);
        // The countdown follows real time: idle(0) advances no looper time, yet after 2.5 s of
        // sleep the value has dropped.
        Thread.sleep(2500);
        idle(0);
        assertTrue(Integer.parseInt(timer.getText().toString()) < added);
        // Nine more taps of about ten each take the timer to its top, which must read at least 98.
        for (int i = 0; i < 9; i++)
            click(player.findViewById(R.id.plus_time_button));
        assertTrue(Integer.parseInt(timer.getText().toString()) >= 98);

        // Cancel leaves the rest player for the movie info screen.
        click(player.findViewById(R.id.canselButton));
        assertTrue(shown() instanceof MovieInfoFragment);
    }

    /** A series with no session row yet: the rest slides leave and no row is made up. */
    @Test
    public void restWithoutASessionRowLeaves() {
        prefs.writeInt("select_media_one", 2);
        startApp(1, true);
        FragmentNavigator.getInstance().replaceFragment(activity, 9);
        View player = play(MediaMode.RELAX_SHOW_MEDIA).getView();
        click(player.findViewById(R.id.canselButton));
        assertTrue(shown() instanceof MovieInfoFragment);
        assertNull(new SessionDao(app).getSession(1, 1));
    }

    // ---- the host's part and shared steps ----

    /** Starts the app's main screen for the user, with storage granted or not; the pressure comes from pressure(), not a sensor. */
    private void startApp(int user, boolean storage) {
        // A sensor is never attached, since pressure() feeds GeneralClient directly; without
        // storage the permissions stay ungranted.
        Host host = new Host().withoutSensor();
        (storage ? host : host.withoutPermissions()).start();
        // The current user is written before the main screen starts, and one second of idling lets
        // the first fragment show.
        prefs.writeInt("cur_user", user);
        controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        activity = controller.get();
        idle(1);
    }

    /** The gallery the app asked for, started with the app's own intent while the main screen waits. */
    private CustomGalleryActivity openGallery(boolean films) {
        // peek leaves the request queued for returnResult. The extra is read with the opposite
        // default, so a missing extra fails the check.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(CustomGalleryActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(films, request.getBooleanExtra("custom_gallery", !films));
        // The main screen is paused and stopped while the gallery is in front; returnResult
        // restarts it.
        controller.pause().stop();
        return Robolectric.buildActivity(CustomGalleryActivity.class, request).setup().get();
    }

    /** Hands the gallery's result back to the main screen and brings it to the front again. */
    private void returnResult(Activity gallery) {
        // receiveResult delivers the gallery's result code and intent to the main screen for the
        // request it made.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        controller.restart().resume();
        idle(1);
    }

    /** Opens the player as the sessions do: work mode over the film session once the bars are done, rest mode in the bars session. */
    private ShowMediaFragment play(MediaMode mode) {
        // Sets the mode and the static flags the player reads. Work mode adds the player on top of
        // the current screen, and rest mode replaces it.
        GeneralClient.getInstance().setMode(mode);
        boolean work = mode == MediaMode.WORK_SHOW_MEDIA;
        AppState.isBarsEnd = work;
        AppState.isOneServiceEnd = work;
        AppState.isBarsMode = !work;
        if (work)
            FragmentNavigator.getInstance().addFragment(activity, 15);
        else
            FragmentNavigator.getInstance().replaceFragment(activity, 15);
        ShowMediaFragment player = (ShowMediaFragment) shown();
        // The host's part: the window manager tells the shown window it is visible.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // shownSlide starts at the displayed child, so slideAnimation reacts only to later
        // changes.
        shownSlide = ((ViewFlipper) player.getView().findViewById(R.id.contentViewFlipper)).getDisplayedChild();
        return player;
    }

    /** The host's part: the window makes the film's surface, and the media framework reports each player prepared. */
    private List<MediaPlayer> surfaceReady(View player) {
        final List<MediaPlayer> created = new ArrayList<>();
        // Each player the app creates is recorded, and its prepared callback is posted to the main
        // looper so it fires on the next idle.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            created.add(mp);
            new android.os.Handler(Looper.getMainLooper()).post(shadow::invokePreparedListener);
        });
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy so the loop holds even if a callback changes the holder's callback
        // list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        idle(0);
        return created;
    }

    /** The service's part: a pressure level every 125 ms of app time. */
    private void pressure(int level, long millis) {
        GeneralClient client = GeneralClient.getInstance();
        // Every 125 ms of looper time, one level goes into the history and ready is set. For
        // example, 2000 ms gives 16 levels.
        for (long t = 0; t < millis; t += 125) {
            client.pushHistory(level);
            client.setReady(true);
            idle(Duration.ofMillis(125));
            slideAnimation();
        }
    }

    /**
     * The host's part: Robolectric's ViewAnimator shows the next slide without starting its
     * in-animation, so that is started here as the framework's ViewAnimator does; the window's
     * frames then run it.
     */
    private void slideAnimation() {
        ViewFlipper slides = (ViewFlipper) activity.findViewById(R.id.contentViewFlipper);
        // slides is null when no player is shown, and an unchanged displayed child means there is
        // no new slide to animate.
        if (slides != null && slides.getInAnimation() != null && slides.getDisplayedChild() != shownSlide) {
            shownSlide = slides.getDisplayedChild();
            slides.getChildAt(shownSlide).startAnimation(slides.getInAnimation());
        }
    }

    /** Lets the app's own threads post their work to the main looper. */
    private void waitForThreads() throws InterruptedException {
        // Ten rounds of 50 ms real time, idling the looper in between, give background threads
        // about half a second.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(0);
        }
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        // Drains every started activity intent and keeps its action.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            actions.add(started.getAction());
        return actions;
    }

    private ListView videoList() {
        return (ListView) activity.findViewById(R.id.select_video_list_view);
    }

    private void tapRow(ListView list, int position) {
        idle(0);
        // Idling before the click lets the list lay out its rows. getChildAt counts visible rows,
        // hence the offset, and the idle after the click runs what it posted.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(0);
    }

    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Film list rows hold TrialResult and gallery rows hold GalleryItem; both are reduced
            // to their path.
            labels.add(item instanceof TrialResult ? ((TrialResult) item).getFilmPath() : ((GalleryItem) item).getPath());
        }
        return labels;
    }

    private List<String> rowTexts(ListView list) {
        return rowTexts(list, 0);
    }

    private List<String> rowTexts(ListView list, int textId) {
        idle(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // With textId 0 each row is itself the TextView; otherwise the text is found inside
            // the row. Only rows that have been laid out are read.
            texts.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }

    private Fragment shown() {
        // Idles first so that pending fragment transactions are done before the container is read.
        idle(0);
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_container);
    }

    private void click(View view) {
        // performClick returns false when the view has no click listener, and that fails the test.
        assertTrue(view.performClick());
        idle(0);
    }

    private void click(Activity host, int id) {
        click(host.findViewById(id));
    }

    private static void idle(int seconds) {
        idle(Duration.ofSeconds(seconds));
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Today's session row of user 1, series 1, as the pressure test writes it, with a film position and a slide index. */
    private void storeSession(long filmPosition, int slideIndex) {
        // A row for user 1, series 1 with test result 42.5 and amplification 3; the tests check
        // which of these values selecting and saving keep.
        PlaybackConfig config = new PlaybackConfig();
        config.setUserId(1);
        config.setSessionNumber(1);
        config.setTestResult(42.5);
        config.setAmplification(3);
        config.setStartOffset(filmPosition);
        config.setSlideIndex(slideIndex);
        new SessionDao(app).insertSession(config);
    }

    private void storeSession() {
        // Film position 9000 ms and slide index 4 are the values the tests expect back when
        // nothing changes them.
        storeSession(9000, 4);
    }

    private void addFilm(int user, String path) {
        TrialResult film = new TrialResult();
        film.setUserId(user);
        film.setFilmPath(path);
        new FilmListDao(app).insertFilm(film);
    }

    private void addSlideshow(int user, String path) {
        SampleRecord record = new SampleRecord();
        record.setUserId(user);
        record.setFolderPath(path);
        new SlideshowListDao(app).insertSlideshow(record);
    }

    private static File folder(String path) {
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        // An existing folder is accepted, so the same path can be asked for twice.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writing three bytes creates a non-empty file.
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }
}
