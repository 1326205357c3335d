/*
 * Produces the route chooser and controller dialog fragments and passes itself to them, so they
 * can reach the helper's context and its shared controller dialog.
 */
package com.valrelor.beat.helpers;

import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;

public final class RouteDialogFactory extends MediaRouteDialogFactory {
    /**
     * Both fragments read this helper through their factory field.
     */
    final MediaRouterHelper helper;

    public RouteDialogFactory(final MediaRouterHelper helper) {
        this.helper = helper;
    }

    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        return new ChooserDialogFragment(this);
    }

    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new ControllerDialogFragment(this);
    }
}
