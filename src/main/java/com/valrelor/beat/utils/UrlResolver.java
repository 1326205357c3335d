/*
 * Exposes the URL building of AbstractService for a category given at construction, instead of one
 * fixed per subclass. The constructor stores the category, getServiceCategory returns it, and both
 * getAbsoluteServiceUrl overloads pass their arguments straight to the superclass.
 */
package com.valrelor.beat.utils;

import android.content.Context;

import com.valrelor.beat.api.services.AbstractService;

import java.util.Map;

public final class UrlResolver extends AbstractService {

	private final String category;
	
	public UrlResolver(final Context context, final String category) {
		super(context);
		this.category = category;
	}
	
	@Override
	protected final String getServiceCategory() {
		return category;
	}

	@Override
	public final String getAbsoluteServiceUrl(final String codeName, final Object ... obj) {
		return super.getAbsoluteServiceUrl(codeName, obj);
	}
	
	@Override
	public final String getAbsoluteServiceUrl(final String codeName, final Map<String, Object> param, final Object ... obj) {
		return super.getAbsoluteServiceUrl(codeName, param, obj);
	}
}
