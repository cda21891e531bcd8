/*
 * Changes two of Robolectric's Activity dialog methods so managed dialogs act as on a device.
 * showDialog first runs the activity's own onPrepareDialog on a dialog that already exists, then
 * does the normal show. removeDialog dismisses the dialog before Robolectric drops it.
 */
package com.veltevex.hitin;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the host: managed dialogs as Android runs them, where Robolectric's ShadowActivity
 * differs.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
    /**
     * The activity this shadow stands behind, injected by Robolectric.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // A dialog not yet created gives null here, so there is nothing to prepare and
        // super.showDialog handles it alone.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected in Activity, so it is called by reflection; args is
            // passed on unchanged, even when null.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    /**
     * Android dismisses a managed dialog it removes; Robolectric's ShadowActivity only forgets it.
     */
    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
