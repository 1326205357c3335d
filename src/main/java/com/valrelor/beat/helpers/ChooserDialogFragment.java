/*
 * Builds the route-picker dialog with the app's white theme, taking its context from the owning
 * factory's helper when one was supplied and from the hosting activity otherwise.
 */
package com.valrelor.beat.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.MediaRouteChooserDialog;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.view.ContextThemeWrapper;

import com.valrelor.beat.R;

public final class ChooserDialogFragment extends MediaRouteChooserDialogFragment {

    private RouteDialogFactory factory;

    public ChooserDialogFragment() {
        super();
    }

    ChooserDialogFragment(RouteDialogFactory routeDialogFactory) {
        super();
        factory = routeDialogFactory;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the system recreates this fragment through the public no-argument constructor,
        // factory is null, so the dialog falls back to the activity context.
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(new ContextThemeWrapper(factory != null ? factory.helper.context : getActivity(), R.style.AppBaseWhiteTheme));
        dialog.setRouteSelector(getRouteSelector());
        return dialog;
    }

}
