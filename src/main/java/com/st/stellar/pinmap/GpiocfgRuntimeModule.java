package com.st.stellar.pinmap;

import com.st.stellar.pinmap.scoping.GpiocfgImportUriGlobalScopeProvider;

import org.eclipse.xtext.scoping.IGlobalScopeProvider;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class GpiocfgRuntimeModule extends AbstractGpiocfgRuntimeModule {

	/**
	 * Pins, packages and fields come from the files that a document uses or includes, and from
	 * the files that those include in turn.
	 */
	@Override
	public Class<? extends IGlobalScopeProvider> bindIGlobalScopeProvider() {
		return GpiocfgImportUriGlobalScopeProvider.class;
	}
}
