/*
 * Part of the device stand-in: Robolectric leaves Activity.navigateUpTo undone, so this does what
 * Android does when the parent is not below in the task: it starts the parent and finishes.
 * robolectric.properties installs it.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowNavigateUp extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        activity.startActivity(upIntent);
        activity.finish();
        return true;
    }
}
