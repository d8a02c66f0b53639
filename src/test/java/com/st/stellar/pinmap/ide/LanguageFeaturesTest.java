/*
 * Writes a temporary workspace with two root folders, configs and boards, holding valid and broken
 * documents. It starts ServerLauncherGpio in its own JVM, speaking LSP over stdin and stdout, and
 * drives it through one shared LspClient. The process is started once before all tests and killed
 * after them. Diagnostics arrive on their own and are polled per file, while definition,
 * completion and rename are requests that wait up to 30 seconds each. Positions are found by
 * searching the file text with LspClient.after, so file contents and expected line numbers must
 * change together.
 */
package com.st.stellar.pinmap.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stellar.pinmap.ide.server.ServerLauncherGpio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionParams;
import org.eclipse.lsp4j.DefinitionParams;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.TextEdit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The language features, through the stdio server that the jar starts (with Xtext's flags), over a
 * workspace of two root folders whose documents link against the SR5E1 base files.
 */
public class LanguageFeaturesTest {

	/**
	 * Base files are named by platform:/plugin URIs. The log test expects such URIs to be mapped
	 * to file: locations, and the definition test expects to land under
	 * toBeInstalled/contriblib/SR5E1.
	 */
	static final String BOARD = "platform:/plugin/com.st.stellar.model.lib/lib/SR5E1/";

	static Path dir, settings, board, errors, badBoard;
	static Process process;
	static LspClient client = new LspClient();

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("features");
		Path configs = Files.createDirectory(dir.resolve("configs"));
		Path boards = Files.createDirectory(dir.resolve("boards"));
		settings = Files.writeString(configs.resolve("demo.gpiocfg"), "settings demo\n"
				+ "use \"" + BOARD + "evbe7000p.gpio_board\"\n"
				+ "Leds \"user leds\" {\n"
				+ "\tout ALT1 pin SR5E1.LQFP144.PA0 as LED1 [IOMUX.MSCR_IO.OBE = 1, IOMUX.MSCR_MUX.SSS = 2];\n"
				+ "\tin ALT0 pin SR5E1.LQFP144.PB1 as BUTTON\n"
				+ "}\n");
		errors = Files.writeString(configs.resolve("errors.gpiocfg"), "settings errors\n"
				+ "use \"" + BOARD + "evbe7000s.gpio_board\"\n"
				+ "M {\n"
				+ "\tout ALT1 pin SR5E1.LQFP100.PZ9 as X\n"
				+ "\tin ALT1 pin SR5E1.LQFP100.PA1 as Y [IOMUX.MSCR_IO.NOPE = 1];\n"
				+ "\tout ALT1 SR5E1.LQFP100.PA0 as Z\n"
				+ "}\n");
		// noboard.gpiocfg uses a board file that does not exist. It is reached later through
		// settings.resolveSibling, so it needs no field.
		Files.writeString(configs.resolve("noboard.gpiocfg"), "settings noboard\nuse \"" + BOARD + "nope.gpio_board\"\n");
		board = Files.writeString(boards.resolve("my.gpio_board"), "board my\n"
				+ "include \"platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/SR5E1.gpio_def\"\n"
				+ "package SR5E1.LQFP100\n");
		badBoard = Files.writeString(boards.resolve("bad.gpio_board"), "board bad\n"
				+ "include \"" + BOARD + "SR5E1.gpio_def\"\n"
				+ "package SR5E1.QFN32\n");
		// The working directory is dir, which is where logsAndTracesWithXtextFlags looks for the
		// debug log named after the launcher class.
		process = LspClient.start(dir, ServerLauncherGpio.class, "-log", "-trace", "-noValidate");
		client.connect(process.getInputStream(), process.getOutputStream());
		client.initialize(configs, boards);
	}

	@AfterClass
	public static void stopServer() {
		process.destroyForcibly();
	}

	@Test
	public void logsAndTracesWithXtextFlags() throws Exception {
		// read returns an empty string when the log is absent, so a missing log fails the
		// assertion instead of throwing.
		String log = LspClient.read(new File(dir.toFile(), ServerLauncherGpio.class.getName() + "-debug.log"));
		assertTrue(log, log.contains("platform:/plugin/com.st.stellar.pinmap.sr5e1/lib/SR5E1/SR5E1.gpio_def mapped to: file:/"));
		assertTrue(log, log.contains("'initialize - (1)'"));
	}

	@Test
	public void validFilesOfBothRootsHaveNoDiagnostics() throws Exception {
		// An empty list means the server published diagnostics with no problems. If nothing is
		// published within the polling time, null comes back and the test fails as well.
		assertEquals(List.of(), client.diagnosticsFor(settings));
		assertEquals(List.of(), client.diagnosticsFor(board));
	}

	@Test
	public void errorsAreReportedOnTheirLines() throws Exception {
		assertEquals(Map.of(3, "Couldn't resolve reference to Pin 'SR5E1.LQFP100.PZ9'.",
				4, "Couldn't resolve reference to Field 'IOMUX.MSCR_IO.NOPE'.",
				5, "missing 'pin' at 'SR5E1'"), byLine(client.diagnosticsFor(errors)));
		assertEquals(Map.of(2, "Couldn't resolve reference to Package 'SR5E1.QFN32'."), byLine(client.diagnosticsFor(badBoard)));
		assertEquals(Map.of(1, "Imported resource could not be found."),
				byLine(client.diagnosticsFor(settings.resolveSibling("noboard.gpiocfg"))));
	}

	/**
	 * Keys are zero-based start lines and values are the message text on the left side of the
	 * Either. When two diagnostics start on the same line, the merge keeps the first one.
	 */
	static Map<Integer, String> byLine(List<Diagnostic> diagnostics) {
		return diagnostics.stream().collect(Collectors.toMap(d -> d.getRange().getStart().getLine(), d -> d.getMessage().getLeft(), (a, b) -> a));
	}

	@Test
	public void definitionOfAPinLandsInTheBaseFile() throws Exception {
		// The first "LQFP144.P" ends inside SR5E1.LQFP144.PA0 on the LED1 line, so the definition
		// asked for is that pin's.
		List<? extends Location> locations = client.server.getTextDocumentService()
				.definition(new DefinitionParams(LspClient.doc(settings), LspClient.after(settings, "LQFP144.P")))
				.get(30, TimeUnit.SECONDS).getLeft();
		assertEquals(1, locations.size());
		assertTrue(locations.get(0).getUri(), locations.get(0).getUri().endsWith("/toBeInstalled/contriblib/SR5E1/SR5E1.gpio_def"));
		assertEquals(5, locations.get(0).getRange().getStart().getLine());
	}

	@Test
	public void completionProposesKeywordsAndNamesInScope() throws Exception {
		// The cursor sits after "LQFP144.PA" on the first pin line. The proposals must be exactly
		// these two names, in this order.
		assertEquals(List.of("SR5E1.LQFP144.PA0", "SR5E1.LQFP144.PA1"), complete(LspClient.after(settings, "LQFP144.PA")));
		assertTrue(complete(LspClient.after(settings, "settings demo\n")).contains("use"));
	}

	/**
	 * Completion always runs in demo.gpiocfg. getRight takes the CompletionList side of the reply.
	 */
	List<String> complete(org.eclipse.lsp4j.Position position) throws Exception {
		List<CompletionItem> items = client.server.getTextDocumentService()
				.completion(new CompletionParams(LspClient.doc(settings), position)).get(30, TimeUnit.SECONDS).getRight().getItems();
		return items.stream().map(CompletionItem::getLabel).collect(Collectors.toList());
	}

	@Test
	public void renameEditsTheDeclaration() throws Exception {
		Map<String, List<TextEdit>> changes = client.server.getTextDocumentService()
				.rename(new RenameParams(LspClient.doc(settings), LspClient.after(settings, "\tin ALT0 pin SR5E1.LQFP144.PB1 as B"), "KEY"))
				.get(30, TimeUnit.SECONDS).getChanges();
		List<TextEdit> edits = changes.get(LspClient.uri(settings));
		assertEquals(1, edits.size());
		assertEquals("KEY", edits.get(0).getNewText());
		assertEquals(4, edits.get(0).getRange().getStart().getLine());
		assertFalse(changes.containsKey(LspClient.uri(board)));
	}
}
