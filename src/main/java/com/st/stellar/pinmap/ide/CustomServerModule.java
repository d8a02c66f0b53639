/*
 * Guice module that makes the language server build its workspace configuration from the client's
 * workspace folders.
 */
package com.st.stellar.pinmap.ide;

import com.google.inject.AbstractModule;

import org.eclipse.xtext.ide.server.IMultiRootWorkspaceConfigFactory;
import org.eclipse.xtext.ide.server.MultiRootWorkspaceConfigFactory;

public final class CustomServerModule extends AbstractModule {


  @Override
  protected void configure() {
    bind(IMultiRootWorkspaceConfigFactory.class).to(MultiRootWorkspaceConfigFactory.class);
  }
}
