/*
 * Holds the game behind a stored consent record. On create it checks shared preferences, and when
 * the accepted flag and stored policy version both match it forwards straight to GodotApp and
 * finishes. Otherwise it shows the consent layout with two external links, an accept button and an
 * exit button. Accepting writes the record synchronously and starts the game only after a
 * successful write. Exit and Back both close the task, and fullscreen window settings are applied
 * on create and again on every resume.
 */
package com.syvora.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

public final class PrivacyConsentActivity extends Activity {
  public static final String PREFERENCES_NAME = "back_to_dahuang_privacy";
  public static final String ACCEPTED_KEY = "accepted";
  public static final String ACCEPTED_VERSION_KEY = "accepted_policy_version";
  /**
   * Compared with the stored version in isPrivacyAccepted, so changing this value invalidates
   * earlier acceptances and brings the screen back.
   */
  public static final String POLICY_VERSION = "";

  private static final String PRIVACY_POLICY_URL = "https://publisher.example/game/privacy-policy";
  private static final String USER_AGREEMENT_URL = "https://publisher.example/game/user-agreement";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Checked before setContentView, so returning users never see the layout.
    if (isPrivacyAccepted(this)) {
      startGodotApp();
      return;
    }

    setContentView(R.layout.activity_privacy_consent);
    applyFullscreen();
    findViewById(R.id.privacy_policy_link).setOnClickListener(view -> openExternal(PRIVACY_POLICY_URL));
    findViewById(R.id.user_agreement_link).setOnClickListener(view -> openExternal(USER_AGREEMENT_URL));
    findViewById(R.id.privacy_accept_button).setOnClickListener(view -> acceptAndStart());
    findViewById(R.id.privacy_exit_button).setOnClickListener(view -> closeApplication());
  }

  @Override
  protected void onResume() {
    super.onResume();
    applyFullscreen();
  }

  @Override
  public void onBackPressed() {
    closeApplication();
  }

  public static boolean isPrivacyAccepted(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    // Both conditions must hold: a stored true flag saved with a different version string yields
    // false.
    return preferences.getBoolean(ACCEPTED_KEY, false)
        && POLICY_VERSION.equals(preferences.getString(ACCEPTED_VERSION_KEY, ""));
  }

  private void acceptAndStart() {
    // commit() reports whether the write succeeded, so the game starts only after consent is on
    // disk; a failed write keeps the user on this screen.
    boolean saved = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
        .edit()
        .putBoolean(ACCEPTED_KEY, true)
        .putString(ACCEPTED_VERSION_KEY, POLICY_VERSION)
        .commit();
    if (!saved) {
      Toast.makeText(this, "", Toast.LENGTH_LONG).show();
      return;
    }
    startGodotApp();
  }

  private void startGodotApp() {
    Intent intent = new Intent(this, GodotApp.class);
    // CLEAR_TOP with SINGLE_TOP reuses a GodotApp already on the stack instead of adding a second
    // one, and finish() drops this screen so Back cannot return to it.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(intent);
    finish();
  }

  private void openExternal(String url) {
    try {
      // With no app to handle the link, startActivity throws ActivityNotFoundException, a
      // RuntimeException, which is caught and answered with a toast instead of a crash.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (RuntimeException ignored) {
      Toast.makeText(this, "", Toast.LENGTH_LONG).show();
    }
  }

  private void closeApplication() {
    finishAndRemoveTask();
  }

  private void applyFullscreen() {
    getWindow().setStatusBarColor(0xFF241A12);
    getWindow().setNavigationBarColor(0xFF241A12);
    // The cutout mode field exists from API 28; short-edges lets content extend into the display
    // cutout area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(params);
    }
    // API 30 and later hide bars through WindowInsetsController; older versions use the system UI
    // visibility flags for the same immersive behaviour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
  }
}
