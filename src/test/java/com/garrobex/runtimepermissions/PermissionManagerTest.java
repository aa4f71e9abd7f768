package com.garrobex.runtimepermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.hub.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import permissions.PermissionCallback;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

  private final ArrayList<String> results = new ArrayList<>();

  private final PermissionCallback callback = new PermissionCallback() {
    @Override public void onPermissionsGranted(PermissionRequest request) { results.add("granted"); }
    @Override public void onPermissionsDenied(PermissionRequest request, RuntimePermission[] p) { results.add("denied"); }
  };

  private PermissionRequest request(Application app) {
    RuntimePermission contacts = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.READ_CONTACTS)
        .setCritical(true).build();
    return new PermissionRequest.PermissionRequestBuilder(app, Collections.singletonList(contacts), callback).build();
  }

  @Test
  public void grantedCompletesAtOnceDeniedAsksInTheRequestActivityAndLearnMoreListsRationales() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    PermissionManager.requestPermissions(request(app));
    assertEquals(Arrays.asList("granted"), results);

    shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
    PermissionManager.requestPermissions(request(app));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
    assertNotNull(PermissionManager.getRequest(started.getIntExtra("permissionRequestId", -1)));

    Intent learnMore = LearnMoreActivity.createIntent(app,
        new ArrayList<>(Arrays.asList("Read your contacts to show names", "Read your calendar")),
        new ArrayList<>(Arrays.asList(LearnMoreActivity.RationaleIcon.CONTACTS, LearnMoreActivity.RationaleIcon.CALENDAR)));
    Activity activity = Robolectric.buildActivity(LearnMoreActivity.class, learnMore).setup().get();
    LinearLayout list = activity.findViewById(R.id.rationale_list);
    assertEquals(2, list.getChildCount());
    assertEquals("Read your calendar",
        ((TextView) list.getChildAt(1).findViewById(R.id.rationale_text)).getText().toString());
  }

  /** After a first denial the rationale dialog shows; after "don't ask again" the request ends denied. */
  @Test
  public void aFirstDenialShowsTheRationaleAndDontAskAgainEndsTheRequest() {
    Application app = RuntimeEnvironment.getApplication();
    PermissionRequestActivity activity = deniedOnce(app, true);
    PermissionDialog dialog = (PermissionDialog) activity.getFragmentManager().findFragmentByTag("permission_dialog");
    assertEquals(PermissionDialog.Type.Rationale, dialog.getType());

    activity = deniedOnce(app, false);
    assertTrue(activity.isFinishing());
    assertEquals(Arrays.asList("denied"), results);
  }

  /** The request activity of a critical, labelled permission, its system prompt denied (rationale: the device's hint after it). */
  private PermissionRequestActivity deniedOnce(Application app, boolean rationale) {
    RuntimePermission contacts = new RuntimePermission.RuntimePermissionBuilder(Manifest.permission.READ_CONTACTS)
        .setCritical(true).setLabelResId(R.string.permission_label_contacts).build();
    PermissionManager.requestPermissions(new PermissionRequest.PermissionRequestBuilder(app,
        Collections.singletonList(contacts), callback).setDontAskAgain(true).build());
    PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class,
        shadowOf(app).getNextStartedActivity()).setup().get();
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, rationale);
    activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS},
        new int[]{PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }
}
