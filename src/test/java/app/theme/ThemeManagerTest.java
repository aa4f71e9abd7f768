package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

  @Test
  public void storedFlavourSwitchesTheActiveTheme() throws Exception {
    // The manager is shared by the process: an earlier test's one holds that test's activities.
    java.lang.reflect.Field instance = ThemeManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Application app = RuntimeEnvironment.getApplication();
    ThemeManager manager = ThemeManager.getInstance(app);
    assertEquals("light", manager.getLightFlavour());
    assertEquals("dark", manager.getDarkFlavour());
    manager.registerApplicationFlavour(app, new ThemeFlavour.ThemeFlavourBuilder("light",
        androidx.appcompat.R.style.Theme_AppCompat_Light).build());
    manager.registerApplicationFlavour(app, new ThemeFlavour.ThemeFlavourBuilder("dark",
        androidx.appcompat.R.style.Theme_AppCompat).build());

    manager.setCurrentFlavour("dark");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(manager.isLightFlavourActive(app));
    manager.setCurrentFlavour("light");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("light", manager.getCurrentFlavour());
    assertTrue(manager.isLightFlavourActive(app));

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals(androidx.appcompat.R.style.Theme_AppCompat_Light,
        manager.getThemeRes(activity, "light"));
  }

  /** A flavour change while an activity is stopped restyles it at its next start, not at once. */
  @Test
  public void aStoppedActivityIsRecreatedWhenStartedAgain() throws Exception {
    java.lang.reflect.Field instance = ThemeManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Application app = RuntimeEnvironment.getApplication();
    ThemeManager manager = ThemeManager.getInstance(app);
    manager.registerApplicationFlavour(app, new ThemeFlavour.ThemeFlavourBuilder("light",
        androidx.appcompat.R.style.Theme_AppCompat_Light).build());
    manager.registerApplicationFlavour(app, new ThemeFlavour.ThemeFlavourBuilder("dark",
        androidx.appcompat.R.style.Theme_AppCompat).build());
    manager.setCurrentFlavour("light");
    shadowOf(Looper.getMainLooper()).idle();
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    controller.pause().stop();

    manager.setCurrentFlavour("dark");
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isDestroyed());
    controller.start();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isDestroyed());
  }
}
