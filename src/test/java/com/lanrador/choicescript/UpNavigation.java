package com.lanrador.choicescript;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity shadow, doing the system's part of Up as Android does when the parent is
 * in the task: the activity finishes and the parent that the Up intent names is brought back.
 */
@Implements(Activity.class)
public class UpNavigation extends ShadowActivity {
    @RealObject
    private Activity activity;
    /** The parent that Up went back to. */
    public Intent parent;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        parent = upIntent;
        activity.finish();
        return true;
    }
}
