/*
 * Checks that the file chooser, built from a main intent after TestApp has started the library,
 * finishes straight away without putting up its grid or starting another screen.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest
{
  @Test
  public void launcherClosesAtTheCodeCheckUnderTheTestHost()
  {
    TestApp.start(TestApp.activity());

    ActivityController<FileChooser> controller =
      Robolectric.buildActivity(FileChooser.class,new Intent(Intent.ACTION_MAIN)).setup();
    Activity activity = controller.get();

    // classes.dex can't be read here, so its checksum is not check_code: no list, nothing started
    assertTrue(activity.isFinishing());
    assertNull(activity.findViewById(R.id.Grid));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // The controller is taken through pause, stop and destroy so that the finishing activity is
    // torn down before the next test.
    controller.pause().stop().destroy();
  }
}
