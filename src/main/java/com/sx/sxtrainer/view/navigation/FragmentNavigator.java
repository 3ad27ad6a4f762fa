/*
 * Keeps one app-wide record of which numbered screens are open and drives the support
 * FragmentManager to show them in a single container. Navigation calls move an id to the top of
 * backStack and build its fragment with createStackFragment. handleBackPress reads the top ids to
 * pick a back rule, then either pops the FragmentManager or rebuilds the previous screen with
 * createFragment. The list and the manager's own back stack are kept in step by hand, because
 * replaceFragment records ids that the manager does not.
 */
package com.sx.sxtrainer.view.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.sx.sxtrainer.R;
import com.sx.sxtrainer.view.fragments.AboutFragment;
import com.sx.sxtrainer.view.fragments.BarsSessionFragment;
import com.sx.sxtrainer.view.fragments.BeforeTrainingFragment;
import com.sx.sxtrainer.view.fragments.DeviceSetupFragment;
import com.sx.sxtrainer.view.fragments.FilmsOnlineFragment;
import com.sx.sxtrainer.view.fragments.HelpFragment;
import com.sx.sxtrainer.view.fragments.MainInfoFragment;
import com.sx.sxtrainer.view.fragments.ManualFragment;
import com.sx.sxtrainer.view.fragments.MovieInfoFragment;
import com.sx.sxtrainer.view.fragments.MovieSessionFragment;
import com.sx.sxtrainer.view.fragments.MovieSlideFragment;
import com.sx.sxtrainer.view.fragments.SelectFolderFragment;
import com.sx.sxtrainer.view.fragments.SelectVideoFragment;
import com.sx.sxtrainer.view.fragments.ShowMediaFragment;
import com.sx.sxtrainer.view.fragments.StartTrainingFragment;
import com.sx.sxtrainer.view.fragments.TestInfoFragment;
import com.sx.sxtrainer.view.fragments.TrainingSessionFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentNavigator {

  /**
   * Screen ids in navigation order, top last; every push removes the id first, so each id appears
   * at most once.
   */
  private List<Integer> backStack = null;

  /**
   * The holder class creates the single instance on the first getInstance call, relying on JVM
   * class initialisation for thread safety.
   */
  private static class InstanceHolder {
    private final static FragmentNavigator instance = new FragmentNavigator();
  }

  public synchronized static FragmentNavigator getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Package-private, so only this package can create other instances.
   */
  FragmentNavigator() {
    backStack = new ArrayList<Integer>();
  }

  private void log(String message) {
    Log.i("Esfer0", getClass().getSimpleName() + " " + message);
  }

  // фрагменты для возврата назад: 12 и 15 заменяются на MainInfoFragment, 1 на TestInfoFragment
  private Fragment createFragment(int fragmentId) {
    // Builds screens for back navigation; any id not listed returns null.
    Fragment newFragment = null;

    switch (fragmentId) {
      case 9:
        newFragment = new MovieInfoFragment();
        break;
      case 2:
        newFragment = new BarsSessionFragment();
        break;
      case 3:
        newFragment = new MovieSessionFragment();
        break;
      case 4:
        newFragment = new DeviceSetupFragment();
        break;
      case 5:
        newFragment = new FilmsOnlineFragment();
        break;
      case 6:
        newFragment = new BeforeTrainingFragment();
        break;
      case 7:
        newFragment = new MainInfoFragment();
        break;
      case 8:
        newFragment = new ManualFragment();
        break;
      case 10:
        newFragment = new MovieSlideFragment();
        break;
      case 11:
        newFragment = new HelpFragment();
        break;
      case 12:
        newFragment = new MainInfoFragment();
        break;
      case 13:
        newFragment = new SelectFolderFragment();
        break;
      case 14:
        newFragment = new SelectVideoFragment();
        break;
      case 15:
        newFragment = new MainInfoFragment();
        break;
      case 16:
        newFragment = new StartTrainingFragment();
        break;
      case 17:
        newFragment = new TestInfoFragment();
        break;
      case 1:
        newFragment = new TestInfoFragment();
        break;
    }
    return newFragment;
  }

  /**
   * Builds screens for forward navigation. Unlike createFragment, ids 12, 15 and 1 give
   * AboutFragment, ShowMediaFragment and TrainingSessionFragment, and any other id returns null.
   */
  private Fragment createStackFragment(int fragmentId) {
    Fragment newFragment = null;

    switch (fragmentId) {
      case 9:
        newFragment = new MovieInfoFragment();
        break;
      case 2:
        newFragment = new BarsSessionFragment();
        break;
      case 3:
        newFragment = new MovieSessionFragment();
        break;
      case 4:
        newFragment = new DeviceSetupFragment();
        break;
      case 5:
        newFragment = new FilmsOnlineFragment();
        break;
      case 6:
        newFragment = new BeforeTrainingFragment();
        break;
      case 7:
        newFragment = new MainInfoFragment();
        break;
      case 8:
        newFragment = new ManualFragment();
        break;
      case 10:
        newFragment = new MovieSlideFragment();
        break;
      case 11:
        newFragment = new HelpFragment();
        break;
      case 12:
        newFragment = new AboutFragment();
        break;
      case 13:
        newFragment = new SelectFolderFragment();
        break;
      case 14:
        newFragment = new SelectVideoFragment();
        break;
      case 15:
        newFragment = new ShowMediaFragment();
        break;
      case 16:
        newFragment = new StartTrainingFragment();
        break;
      case 17:
        newFragment = new TestInfoFragment();
        break;
      case 1:
        newFragment = new TrainingSessionFragment();
        break;
    }

    return newFragment;
  }

  /**
   * Shows a screen in place of the current one without a FragmentManager back-stack entry, so only
   * backStack remembers it and going back rebuilds the previous screen.
   */
  public void replaceFragment(FragmentActivity fragmentActivity, Integer fragmentId) {
    log("newFragment " + fragmentId);
    log("replaceFragment " + backStack);
    if (backStack.size() > 1) {
      // выбор папки или видео снимается с вершины
      if (backStack.get(backStack.size() - 1) == 13 ||
          backStack.get(backStack.size() - 1) == 14) {
        backStack.remove(backStack.size() - 1);
        log("onBackPressed posle true 1 " + backStack);
        // A picker on top is removed from both the list and the FragmentManager before the new
        // screen is shown.
        fragmentActivity.getSupportFragmentManager().popBackStack();
      }

      // фильмы онлайн снимаются вместе с предыдущим фрагментом
      if (backStack.get(backStack.size() - 1) == 5) {
        backStack.remove(backStack.size() - 1);
        backStack.remove(backStack.size() - 1);
        fragmentActivity.getSupportFragmentManager().popBackStack();
        fragmentActivity.getSupportFragmentManager().popBackStack();
      }

    }

    // The top id is read only when there are at least two entries; otherwise it stays -1.
    Integer currentId = -1;
    if (backStack.size() > 1) {
      currentId = backStack.get(backStack.size() - 1);
    }
    // Opening the movie session from the media screen drops the media id, so back does not return
    // to it.
    if (fragmentId == 3 &&
        currentId == 15) {
      removeFromBackStack(15);
    }

    // Moves an existing id to the top instead of duplicating it: [7, 9, 4] with id 9 becomes [7,
    // 4, 9].
    removeFromBackStack(fragmentId);

    backStack.add(fragmentId);

    Fragment fragment = createStackFragment(fragmentId);

    fragmentActivity.getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.main_frame_container, fragment)
        .commit();
    log("replaceFragment end " + backStack);
  }

  public void clearStack() {
    backStack.clear();
  }

  public void removeFromBackStack(Integer fragmentId) {
    log("popFragment do" + backStack);
    // The Integer argument selects List.remove(Object), so this removes by value, not by index.
    if (backStack.contains(fragmentId)) backStack.remove(fragmentId);
    log("popFragment " + backStack);
  }

  /**
   * Rules are checked in order and the first match wins. Returns true when a rule applied and
   * false when at most one id is recorded.
   */
  public boolean handleBackPress(FragmentActivity fragmentActivity) {
    log("onBackPressed do " + backStack);
    if (backStack.size() > 1) {

      // показ медиа поверх сессии видео: просто вернуться к сессии
      if (backStack.get(backStack.size() - 1) == 15 &&
          backStack.get(backStack.size() - 2) == 3) {
        backStack.remove(backStack.size() - 1);
        log("onBackPressed posle true 1 " + backStack);
        fragmentActivity.getSupportFragmentManager().popBackStack();
        return true;
      }

      // The folder picker, video picker and online films are dropped and the FragmentManager
      // popped.
      if ( backStack.get(backStack.size() - 1) == 13 ||
          backStack.get(backStack.size() - 1) == 14 ||
          backStack.get(backStack.size() - 1) == 5
          ) {
        backStack.remove(backStack.size() - 1);
        log("onBackPressed posle true 2 " + backStack);
        fragmentActivity.getSupportFragmentManager().popBackStack();
        return true;
      }

      // A manual or slide screen opened over a bars or movie session returns to that session.
      if ((backStack.get(backStack.size() - 1) == 10 ||
          backStack.get(backStack.size() - 1) == 8) &&
          (backStack.get(backStack.size() - 2) == 2 ||
              backStack.get(backStack.size() - 2) == 3)) {
        removeFromBackStack(backStack.get(backStack.size() - 1));
        log("onBackPressed posle true 3 ");
        fragmentActivity.getSupportFragmentManager().popBackStack();
        return true;
      }

      //если фрагмент с видео то выйти в first contents и удалить все лишнее
      if (backStack.get(backStack.size() - 1) == 3) {
        log("onBackPressed posle true 4 ");
        // 9 ends up on top and other ids stay put: [7, 9, 4, 3] becomes [7, 4, 9].
        removeFromBackStack(3);
        removeFromBackStack(9);
        backStack.add(9);
        // The fragment manager's entries are popped before the replace, so no popped entry puts an
        // earlier screen back over the new info screen.
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // popBackStack only queues the pop, so the count stays fixed while looping and one pop is
        // queued per entry.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
          fragmentManager.popBackStack();
        }
        Fragment fragment = createFragment(9);
        fragmentActivity.getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.main_frame_container, fragment)
            .commit();
        return true;
      }

      // Default rule: drop the top id and recreate the one below with createFragment. For example,
      // [7, 15, 4] becomes [7, 15] and shows MainInfoFragment. The remove and add leave that id
      // where it is, since ids are unique.
      backStack.remove(backStack.size() - 1);
      Integer currentfragmentId = backStack.get(backStack.size() - 1);
      removeFromBackStack(currentfragmentId);
      backStack.add(currentfragmentId);

      Fragment fragment = createFragment(currentfragmentId);

      fragmentActivity.getSupportFragmentManager()
          .beginTransaction()
          .replace(R.id.main_frame_container, fragment)
          .commit();
      log("onBackPressed posle true " + backStack);
      return true;
    }
    log("onBackPressed posle false " + backStack);
    return false;
  }

  /**
   * Null when nothing has been recorded.
   */
  public Integer currentFragmentId() {
    if (backStack.size() > 0) return backStack.get(backStack.size() - 1);
    return null;
  }

  /**
   * Like replaceFragment, but the transaction is also recorded on the FragmentManager back stack
   * under the class name, so popBackStack can return to it. Only the online-films cleanup is
   * applied here, not the picker one.
   */
  public void replaceFragmentAddToBackStack(FragmentActivity fragmentActivity, Integer fragmentId) {
    log("replaceFragmentAddToBackStack newFragment " + fragmentId);
    log("replaceFragment " + backStack);
    if (backStack.size() > 1) {
      if (backStack.get(backStack.size() - 1) == 5) {
        backStack.remove(backStack.size() - 1);
        backStack.remove(backStack.size() - 1);
        fragmentActivity.getSupportFragmentManager().popBackStack();
        fragmentActivity.getSupportFragmentManager().popBackStack();
      }

    }
    removeFromBackStack(fragmentId);
    backStack.add(fragmentId);
    Fragment fragment = createStackFragment(fragmentId);
    fragmentActivity.getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.main_frame_container, fragment)
        .addToBackStack(fragment.getClass().getName())
        .commit();
    log("replaceFragment end " + backStack);
  }

  /**
   * Adds the screen over the current one instead of replacing it, still recorded on both back
   * stacks.
   */
  public void addFragment(FragmentActivity fragmentActivity, Integer fragmentId) {
    log("addFragment " + backStack);
    removeFromBackStack(fragmentId);
    backStack.add(fragmentId);
    Fragment fragment = createStackFragment(fragmentId);
    fragmentActivity.getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.main_frame_container, fragment)
        .addToBackStack(fragment.getClass().getName())
        .commit();
  }
}
