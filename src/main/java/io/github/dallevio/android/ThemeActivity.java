/*
 * Applies the user's selected theme before any content is built and, on resume, reapplies it when
 * the selection changed while the activity was away.
 */
package io.github.dallevio.android;

import android.app.Activity;
import android.os.Bundle;

abstract class ThemeActivity extends Activity {
  private String appliedTheme;

  @Override protected void onCreate(Bundle bundle) {
    ThemeColors theme = ThemeColors.get(this);
    appliedTheme = theme.id;
    // setTheme must come before super.onCreate so the style is in place before views are inflated.
    setTheme(theme.styleRes);
    super.onCreate(bundle);
  }

  final void applySelectedTheme() {
    ThemeColors theme = ThemeColors.get(this);
    appliedTheme = theme.id;
    setTheme(theme.styleRes);
    UiKit.window(this);
  }

  @Override protected void onResume() {
    super.onResume();
    // Comparing theme ids means an activity is only restyled when the selection actually differs.
    if (!ThemeColors.get(this).id.equals(appliedTheme)) {
      applySelectedTheme();
      onUiThemeChanged();
    }
  }

  /**
   * Subclasses may override this to restyle in place instead of recreating.
   */
  void onUiThemeChanged() { recreate(); }
}
