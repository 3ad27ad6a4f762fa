/*
 * Checks the main screen as a user reaches it: the splash screen's start text fires an intent, and
 * that intent is used to build MainAppActivity. One test checks the start screen and which menu
 * buttons are enabled. The other opens a menu screen and goes back.
 */
package com.sx.sxtrainer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.sx.sxtrainer.view.activity.MainAppActivity;
import com.sx.sxtrainer.view.activity.SplashActivity;
import com.sx.sxtrainer.view.fragments.MainInfoFragment;
import com.sx.sxtrainer.view.fragments.MovieSlideFragment;
import com.sx.sxtrainer.view.navigation.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen as the splash screen's Start opens it: the start screen, the menu and back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Host.start resets the app's static state first, so each test begins from a fresh start. The
     * started intent must name MainAppActivity, and idling the main looper lets the first fragment
     * show.
     */
    private MainAppActivity openFromSplash() {
        new Host().start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_start_text_view).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainAppActivity.class.getName(), next.getComponent().getClassName());
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Reads the fragment that the navigator put into the main container.
     */
    private Fragment shown(MainAppActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame_container);
    }

    @Test
    public void startOpensTheStartScreenWithTheMenuReady() {
        MainAppActivity main = openFromSplash();
        assertEquals(Integer.valueOf(7), FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(shown(main) instanceof MainInfoFragment);
        // On the start screen Start and Stop are disabled, while the movie, results, manual and
        // exit buttons are enabled.
        assertFalse(((Button) main.findViewById(R.id.left_menu_start_button)).isEnabled());
        assertFalse(((Button) main.findViewById(R.id.left_menu_stop_button)).isEnabled());
        for (int id : new int[]{R.id.left_menu_movie_button, R.id.left_menu_results_button,
                R.id.left_menu_manual_button, R.id.left_menu_exit_button})
            assertTrue(((Button) main.findViewById(id)).isEnabled());
    }

    @Test
    public void backFromAMenuScreenReturnsToTheStartScreen() {
        MainAppActivity main = openFromSplash();
        main.findViewById(R.id.left_menu_movie_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof MovieSlideFragment);

        // Back from the movie screen must return to screen 7 without finishing the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(7), FragmentNavigator.getInstance().currentFragmentId());
        assertTrue(shown(main) instanceof MainInfoFragment);
        assertFalse(main.isFinishing());
    }
}
