package com.st.stellar.pinmap.scoping;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.EcoreUtil2;
import org.eclipse.xtext.scoping.impl.ImportUriGlobalScopeProvider;

/**
 * Follows the importURI chain: a settings file uses its board, the board includes the chip's
 * .gpio_def, and that names its .spirit register file. All of them are in scope.
 */
public class GpiocfgImportUriGlobalScopeProvider extends ImportUriGlobalScopeProvider {

	@Override
	protected LinkedHashSet<URI> getImportedUris(Resource resource) {
		LinkedHashSet<URI> result = new LinkedHashSet<>(super.getImportedUris(resource));
		Deque<URI> todo = new ArrayDeque<>(result);
		while (!todo.isEmpty()) {
			Resource imported = EcoreUtil2.getResource(resource, todo.pop().toString());
			if (imported != null) {
				for (URI uri : super.getImportedUris(imported)) {
					if (result.add(uri)) {
						todo.add(uri);
					}
				}
			}
		}
		return result;
	}
}
