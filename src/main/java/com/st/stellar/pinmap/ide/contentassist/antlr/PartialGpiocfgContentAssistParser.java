/*
 * Narrows content assist to one grammar rule: after initializeFor picks the rule, follow elements
 * are collected by calling the internal parser's entry method for that rule reflectively.
 */
package com.st.stellar.pinmap.ide.contentassist.antlr;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.xtext.AbstractRule;
import org.eclipse.xtext.ide.editor.contentassist.antlr.FollowElement;
import org.eclipse.xtext.ide.editor.contentassist.antlr.internal.AbstractInternalContentAssistParser;
import org.eclipse.xtext.util.PolymorphicDispatcher;

public class PartialGpiocfgContentAssistParser extends GpiocfgParser {

	private AbstractRule rule;
	
	public void initializeFor(AbstractRule rule) {
		this.rule = rule;
	}
	
	@Override
	protected Collection<FollowElement> getFollowElements(AbstractInternalContentAssistParser parser) {
		// Returns an empty list when no rule is set or the rule is an unresolved EMF proxy.
		if (rule == null || rule.eIsProxy())
			return Collections.emptyList();
		// For example, a rule named Board gives "entryRuleBoard".
		String methodName = "entryRule" + rule.getName();
		// Looks for a no-argument method of that name on the parser. After the call, the parser
		// holds the follow elements it collected.
		PolymorphicDispatcher<Collection<FollowElement>> dispatcher = new PolymorphicDispatcher<Collection<FollowElement>>(methodName, 0, 0, Collections.singletonList(parser));
		dispatcher.invoke();
		return parser.getFollowElements();
	}
}
