/*
 * Turns the "crew.is_applicable" reply into a boolean for AlbumResolver.isApplicable.
 * Bundle.getBoolean gives false when "result" is absent, and a null bundle or null handler means
 * no callback is made.
 */
package com.valrelor.beat.provider.resolvers;

import android.os.Bundle;

final class IsApplicableResultHandler extends BaseResolver.BundleResultHandler {
	private BaseResolver.AlbumListWithTotalCountResultHandler handler;
	
	IsApplicableResultHandler(AlbumResolver resolver,
			BaseResolver.AlbumListWithTotalCountResultHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onSuccess(Object result) {
		Bundle bundle = (Bundle) result;
		if (bundle != null) {
            if(this.handler != null) {
                boolean applicable = bundle.getBoolean("result");
                handler.onSuccess(applicable);
            }
        }
	}
	
}
