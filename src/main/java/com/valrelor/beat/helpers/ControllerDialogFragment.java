/*
 * Supplies the route-controller dialog and reuses one dialog instance stored on the factory's
 * helper, so repeated requests show the same themed dialog.
 */
package com.valrelor.beat.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.view.ContextThemeWrapper;

import com.valrelor.beat.R;

public final class ControllerDialogFragment extends MediaRouteControllerDialogFragment {
    private RouteDialogFactory factory;

    public ControllerDialogFragment() {
        super();
    }

    ControllerDialogFragment(RouteDialogFactory routeDialogFactory) {
        super();
        factory = routeDialogFactory;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment recreated through the no-argument constructor has no factory and uses the
        // library's default controller dialog.
        if (factory == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // The dialog is created once per helper with volume control turned off, and later calls
        // return the cached instance.
        if (factory.helper.controlDialog == null) {
            factory.helper.controlDialog = factory.helper.new MediaRouterControllerDialog(new ContextThemeWrapper(factory.helper.context, R.style.AppBaseWhiteTheme));
            factory.helper.controlDialog.setVolumeControlEnabled(false);
        }

        return factory.helper.controlDialog;
    }

}
