package app.settings.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.res2.AttrResources;
import app.res2.IdResources;
import app.res2.LayoutResources;

/**
 * Base class for showing setting preferences. Fills the fragment container with a
 * {@link DividerPreferenceFragment} implementation showing the user's preferences.
 */
public abstract class BaseSettingsActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must provide the toolbar and container ids used below. A missing toolbar only
    // skips the toolbar setup and tinting.
    setContentView(LayoutResources.main);
    Toolbar toolBar = findViewById(IdResources.toolbar);

    if (toolBar != null) {
      setSupportActionBar(toolBar);

      // Zero also means no tint. An unresolved attribute and a fully transparent color both fall
      // back to the untinted background.
      int defaultColor = 0;
      TypedValue typedValue = new TypedValue();
      // Resolving references means an attribute that points at a color resource yields the final
      // color int.
      boolean resolved = getTheme().resolveAttribute(AttrResources.toolbarBackground, typedValue,
          true);

      if (resolved) {
        // Resolves to a color int (android.graphics.Color)
        defaultColor = typedValue.data;
      }

      if (defaultColor != 0) {
        // Tint a mutated background drawable so the shared drawable state stays unchanged.
        Drawable background = getDrawable(getBackgroundResId());
        background.mutate();
        background.setColorFilter(defaultColor, PorterDuff.Mode.MULTIPLY);
        toolBar.setBackground(background);
      } else {
        toolBar.setBackgroundResource(getBackgroundResId());
      }
    }

    // This is read after setSupportActionBar so that, when a toolbar exists, it is the one
    // configured.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    // The tag lets a restored fragment be found again. Anything under this tag must be a
    // DividerPreferenceFragment or the cast fails.
    String fragmentTag = getFragmentTag();
    FragmentManager fragmentManager = getSupportFragmentManager();
    DividerPreferenceFragment fragment =
        (DividerPreferenceFragment) fragmentManager.findFragmentByTag(fragmentTag);

    // Don't recreate the fragment if this is an orientation change or other re-creation
    if (fragment == null) {
      fragment = createFragment();
      fragmentManager.beginTransaction()
          .replace(IdResources.container, fragment, fragmentTag)
          .commit();

    } else {
      // Only a restored fragment reaches this hook; a newly created one never does.
      onFragmentReady(fragment);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem aMenuItem) {
    boolean consumed = true;
    switch (aMenuItem.getItemId()) {
      // Home (up) behaves like back and is always reported as consumed.
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        consumed = super.onOptionsItemSelected(aMenuItem);
        break;
    }
    return consumed;
  }

  /**
   * Create the fragment that shows preferences. Called if the fragment is not yet created.
   *
   * @return new fragment to show preferences
   */
  protected abstract DividerPreferenceFragment createFragment();

  /**
   * Tag used to find the fragment previously shown or that will be added.
   *
   * @return fragment tag
   */
  protected abstract String getFragmentTag();

  /**
   * Provides a background drawable resource for the toolbar. The drawable is tinted with the
   * toolbar color of the theme, if one is set.
   *
   * @return background
   */
  protected abstract int getBackgroundResId();

  /**
   * Hook provided for subclasses, called when the fragment already exists, for example after the
   * activity was recreated.
   *
   * @param fragment fragment instance for an already created host.
   */
  protected void onFragmentReady(DividerPreferenceFragment fragment) {
  }

}
