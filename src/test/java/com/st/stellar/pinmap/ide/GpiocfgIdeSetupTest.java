/*
 * Builds the language once through GpiocfgIdeSetup and checks it without a running server. The
 * static INJECTOR and GRAMMAR are shared by both tests. The first test parses whole texts and
 * counts the errors they leave on the resource. The second drives the partial content-assist
 * parser, which reports what may follow a text prefix only after it has been told which grammar
 * rule to start from.
 */
package com.st.stellar.pinmap.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.Injector;
import com.st.stellar.pinmap.ide.contentassist.antlr.PartialGpiocfgContentAssistParser;
import com.st.stellar.pinmap.services.GpiocfgGrammarAccess;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.junit.Test;

/** The language as GpiocfgIdeSetup sets it up, without a server. */
public class GpiocfgIdeSetupTest {

	static final Injector INJECTOR = new GpiocfgIdeSetup().createInjectorAndDoEMFRegistration();
	static final GpiocfgGrammarAccess GRAMMAR = INJECTOR.getInstance(GpiocfgGrammarAccess.class);

	/**
	 * Each call creates a resource in a new resource set, so errors from earlier texts never carry
	 * over. The .gpiocfg extension of the URI picks the factory that the setup registered with
	 * EMF.
	 */
	static List<Resource.Diagnostic> syntaxErrors(String text) throws Exception {
		Resource resource = INJECTOR.getInstance(XtextResourceSet.class).createResource(URI.createURI("test.gpiocfg"));
		resource.load(new ByteArrayInputStream(text.getBytes()), null);
		return resource.getErrors();
	}

	@Test
	public void parsesAValidDocumentAndReportsABrokenOne() throws Exception {
		assertEquals(List.of(), syntaxErrors("settings s use \"b.gpio_board\" output \"gen\"\n"
				+ "M \"c\" { in-out ALT2 pin A.B as x [F.G = 1, F.H = on]; }"));
		// Unlike the first text, this pin has no 'as' name. The parse must end with exactly one
		// error on the resource, not zero and not several.
		assertEquals(1, syntaxErrors("settings s use \"b.gpio_board\" M { in ALT2 pin A.B }").size());
	}

	@Test
	public void partialParserGivesTheFollowElementsOfOneRule() {
		PartialGpiocfgContentAssistParser parser = INJECTOR.getInstance(PartialGpiocfgContentAssistParser.class);
		// With no rule to start from, the same "M {" prefix must yield no follow elements at all.
		parser.initializeFor(null);
		assertEquals(List.of(), List.copyOf(parser.getFollowElements("M {", false)));
		// Starting from the module rule, "M {" may be followed either by the closing brace or by a
		// pin. Both grammar elements must therefore be offered, and the list is printed as the
		// failure message.
		parser.initializeFor(GRAMMAR.getModuleRule());
		List<Object> follow = parser.getFollowElements("M {", false).stream().map(f -> f.getGrammarElement()).collect(Collectors.toList());
		assertTrue(follow.toString(), follow.contains(GRAMMAR.getModuleAccess().getRightCurlyBracketKeyword_4()));
		assertTrue(follow.toString(), follow.contains(GRAMMAR.getModuleAccess().getPinsAssignment_3()));
	}
}
