/*
 * Standalone setup for IDE use that replaces the parent's injector with one that mixes the runtime
 * and IDE modules.
 */
package com.st.stellar.pinmap.ide;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.st.stellar.pinmap.GpiocfgRuntimeModule;
import com.st.stellar.pinmap.GpiocfgStandaloneSetup;

import org.eclipse.xtext.util.Modules2;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class GpiocfgIdeSetup extends GpiocfgStandaloneSetup {

	@Override
	public Injector createInjector() {
		// Modules2.mixin lets later modules override earlier ones, so an IDE binding wins over a
		// runtime binding for the same type.
		return Guice.createInjector(Modules2.mixin(new GpiocfgRuntimeModule(), new GpiocfgIdeModule()));
	}
}
