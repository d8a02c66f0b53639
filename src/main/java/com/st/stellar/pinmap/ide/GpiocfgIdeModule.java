package com.st.stellar.pinmap.ide;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class GpiocfgIdeModule extends AbstractGpiocfgIdeModule {
}
