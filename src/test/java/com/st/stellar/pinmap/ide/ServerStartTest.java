/*
 * Starts the launchers as their own JVMs from the test classpath and checks what they print or
 * write. RunServer must accept an LSP client on port 5007 and echo the messages to stdout.
 * ServerLauncher2 must write three log files. RunServer must exit with status 1 when a base file
 * is absent from the layout it expects. Each test either kills its process in finally or waits for
 * it to exit.
 */
package com.st.stellar.pinmap.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The TCP server and the stdio server with log files, started as their own programs, and a start
 * with a base file missing.
 */
public class ServerStartTest {

	/**
	 * CLASSES is where RunServer was loaded from. The layout test takes its
	 * getParent().getParent() as the project root holding toBeInstalled.
	 */
	static final Path CLASSES = classes();

	static Path classes() {
		try {
			// toURI decodes escaped characters in the location, and any failure is rethrown
			// unchecked.
			return Paths.get(RunServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void runServerServesOneClientOnPort5007AndPrintsTheMessages() throws Exception {
		Path dir = Files.createTempDirectory("runserver");
		Path workspace = Files.createDirectory(dir.resolve("ws"));
		Path file = Files.writeString(workspace.resolve("a.gpiocfg"), "settings a\nuse \"nope.gpio_board\"\n");
		File stdout = dir.resolve("stdout.txt").toFile();
		Process process = LspClient.command(dir, System.getProperty("java.class.path"), RunServer.class).redirectOutput(stdout).start();
		try {
			Socket socket = null;
			// Retries every 100 ms, up to 600 times, while nothing listens on the port. If the
			// server never listens, socket stays null and the test fails.
			for (int i = 0; i < 600 && socket == null; i++) {
				try {
					socket = new Socket("localhost", 5007);
				} catch (java.net.ConnectException e) {
					Thread.sleep(100);
				}
			}
			LspClient client = new LspClient();
			client.connect(socket.getInputStream(), socket.getOutputStream());
			client.initialize(workspace);
			// a.gpiocfg uses a board that cannot be found, so exactly one diagnostic is expected.
			assertEquals(1, client.diagnosticsFor(file).size());
			String out = LspClient.read(stdout);
			assertTrue(out, out.contains("platform:/plugin/com.st.register.sr5e1/lib/SR5E1/IOMUX.spirit mapped to: file:/"));
			assertTrue(out, out.contains("\"method\": \"initialize\""));
			assertTrue(out, out.contains("\"method\": \"textDocument/publishDiagnostics\""));
		} finally {
			process.destroyForcibly();
		}
	}

	@Test
	public void serverLauncher2WritesItsLogsUnderCTmpLogs() throws Exception {
		Path dir = Files.createTempDirectory("launcher2");
		// On a Unix file system C:/tmp/logs is a relative path, so it resolves inside dir, the
		// process's working directory. Where it is absolute, resolve returns it unchanged.
		File logs = dir.resolve("C:/tmp/logs").toFile();
		Process process = LspClient.start(dir, ServerLauncher2.class);
		try {
			LspClient client = new LspClient();
			client.connect(process.getInputStream(), process.getOutputStream());
			client.initialize(Files.createDirectory(dir.resolve("ws")));
			String out = LspClient.read(new File(logs, "out-.log"));
			assertTrue(out, out.contains("platform:/plugin/com.st.stellar.model.lib/lib/SR5E1/evbe7000s.gpio_board mapped to: file:/"));
			assertTrue(LspClient.read(new File(logs, "error-.log")).contains("started."));
			assertTrue(LspClient.read(new File(logs, "xxx-.log")).contains("'initialize - (1)'"));
		} finally {
			process.destroyForcibly();
		}
	}

	/** The launchers find their classes under target/, and the base files beside it. */
	@Test
	public void aMissingBaseFileStopsTheStart() throws Exception {
		Path root = Files.createTempDirectory("layout");
		// Copies the build classes into root/target/classes and only three base files into
		// toBeInstalled/contriblib/SR5E1, leaving IOMUX.spirit out.
		Path classes = Files.createDirectory(root.resolve("target")).resolve("classes");
		try (Stream<Path> files = Files.walk(CLASSES)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				// Files.walk yields each directory before its contents, and copying a directory
				// creates it empty, so every file's parent exists before the file is copied.
				Files.copy(from, classes.resolve(CLASSES.relativize(from).toString()));
			}
		}
		Path base = Files.createDirectories(root.resolve("toBeInstalled/contriblib/SR5E1"));
		Path installed = CLASSES.getParent().getParent().resolve("toBeInstalled/contriblib/SR5E1");
		for (String name : List.of("SR5E1.gpio_def", "evbe7000p.gpio_board", "evbe7000s.gpio_board")) {
			Files.copy(installed.resolve(name), base.resolve(name));
		}
		// Swapping the classes entry in the classpath makes RunServer load from the copy, so it
		// looks for base files beside root/target.
		String classpath = System.getProperty("java.class.path").replace(CLASSES.toString(), classes.toString());
		Process process = LspClient.command(root, classpath, RunServer.class).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Exit status 1, with stderr naming the full path of the absent IOMUX.spirit, is what the
		// failed start must produce.
		assertEquals(1, process.exitValue());
		String err = LspClient.read(root.resolve("stderr.txt").toFile());
		assertTrue(err, err.contains("Error: File " + base.resolve("IOMUX.spirit") + " not found!"));
	}
}
