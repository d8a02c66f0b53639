/*
 * Builds a java command for a launcher class, starts it with stderr going to stderr.txt in its
 * working directory, and connects lsp4j over the given streams, so that server becomes the remote
 * proxy. Calls must come in this order: connect, then initialize, then requests.
 * publishDiagnostics stores each published list by URI in a concurrent map, which diagnosticsFor
 * polls from the test thread. The other callbacks ignore their input, and showMessageRequest
 * answers with no chosen action.
 */
package com.st.stellar.pinmap.ide;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.Diagnostic;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceFolder;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

/**
 * Starts one of the servers in its own JVM, from the classes of this build, and talks LSP to it as
 * an editor would.
 */
class LspClient implements LanguageClient {

	/**
	 * This map is written by lsp4j's listener thread and read by tests. A later publish for the
	 * same URI replaces the earlier list.
	 */
	final Map<String, List<Diagnostic>> diagnostics = new ConcurrentHashMap<>();
	LanguageServer server;

	/**
	 * Uses the java binary of the running JVM and takes the classpath as a parameter, so a test
	 * can swap a directory in it. The builder is returned unstarted, so callers can add more
	 * redirects.
	 */
	static ProcessBuilder command(Path dir, String classpath, Class<?> mainClass, String... args) {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classpath, mainClass.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectError(dir.resolve("stderr.txt").toFile());
	}

	static Process start(Path dir, Class<?> mainClass, String... args) throws IOException {
		return command(dir, System.getProperty("java.class.path"), mainClass, args).start();
	}

	void connect(InputStream in, OutputStream out) {
		var launcher = LSPLauncher.createClientLauncher(this, in, out);
		launcher.startListening();
		server = launcher.getRemoteProxy();
	}

	/**
	 * Announces support for workspace folders and sends one folder per root, named by its last
	 * path element. The initialized notification is sent only after the initialize reply arrives,
	 * which may take up to 60 seconds.
	 */
	void initialize(Path... roots) throws Exception {
		InitializeParams params = new InitializeParams();
		WorkspaceClientCapabilities workspace = new WorkspaceClientCapabilities();
		workspace.setWorkspaceFolders(true);
		ClientCapabilities capabilities = new ClientCapabilities();
		capabilities.setWorkspace(workspace);
		params.setCapabilities(capabilities);
		params.setWorkspaceFolders(Arrays.stream(roots).map(r -> new WorkspaceFolder(uri(r), r.getFileName().toString()))
				.collect(Collectors.toList()));
		server.initialize(params).get(60, SECONDS);
		server.initialized(new InitializedParams());
	}

	List<Diagnostic> diagnosticsFor(Path file) throws InterruptedException {
		// Polls every 100 ms, at most 600 times, so about 60 seconds. It returns null if nothing
		// was published for the file by then.
		for (int i = 0; i < 600 && !diagnostics.containsKey(uri(file)); i++) {
			Thread.sleep(100);
		}
		return diagnostics.get(uri(file));
	}

	static String uri(Path path) {
		// Path.toUri ends a directory's URI with a slash. Stripping it gives folder URIs the same
		// form as file URIs.
		return path.toUri().toString().replaceAll("/$", "");
	}

	static TextDocumentIdentifier doc(Path file) {
		return new TextDocumentIdentifier(uri(file));
	}

	/** The position just after the first occurrence of text in the file. */
	static Position after(Path file, String text) throws IOException {
		String content = Files.readString(file);
		String before = content.substring(0, content.indexOf(text) + text.length());
		int line = before.split("\n", -1).length - 1;
		return new Position(line, before.length() - before.lastIndexOf('\n') - 1);
	}

	static String read(File file) throws IOException {
		// A missing file reads as an empty string.
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	@Override
	public void publishDiagnostics(PublishDiagnosticsParams params) {
		diagnostics.put(params.getUri(), params.getDiagnostics());
	}

	@Override
	public void telemetryEvent(Object object) {
	}

	@Override
	public void showMessage(MessageParams messageParams) {
	}

	@Override
	public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
		// The future is completed with null, so no action is picked.
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void logMessage(MessageParams message) {
	}
}
