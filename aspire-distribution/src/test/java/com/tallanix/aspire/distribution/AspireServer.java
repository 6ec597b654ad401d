package com.tallanix.aspire.distribution;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Test helper: a copy of the built Aspire home, started with bin/aspire.sh on a free loopback port.
 */
public class AspireServer implements AutoCloseable {
	public static final Path BUILT_HOME = Paths.get(System.getProperty("aspire.home", "target/aspire-home")).toAbsolutePath();

	public final Path home;
	public int port;
	public Process process;
	public OutputStream stdin;

	/**
	 * A new home in a temporary folder: bin/ and bundle/ are linked to the built home, the rest is copied.
	 */
	public AspireServer() throws IOException {
		home = Files.createTempDirectory("aspire-home");
		try (Stream<Path> entries = Files.list(BUILT_HOME)) {
			for (Path entry : (Iterable<Path>) entries::iterator) {
				String name = entry.getFileName().toString();
				if (name.equals("felix-cache") || name.equals("log"))
					continue;
				if (name.equals("bin") || name.equals("bundle"))
					Files.createSymbolicLink(home.resolve(name), entry);
				else
					copyTree(entry, home.resolve(name));
			}
		}
		Files.createDirectories(home.resolve("log"));
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Edits config/settings.xml of the home before start: the text from becomes to. */
	public AspireServer settings(String from, String to) throws IOException {
		Path settings = home.resolve("config/settings.xml");
		Files.writeString(settings, Files.readString(settings).replace(from, to));
		return this;
	}

	/** Starts the server and waits until GET /aspire answers (a redirect to the login page counts). */
	public AspireServer start(String... env) throws Exception {
		launch(env);
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			if (!process.isAlive())
				throw new IllegalStateException("The server stopped:\n" + console());
			try {
				if (status("/aspire") < 400)
					return this;
			} catch (IOException notYet) {
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("The server did not answer:\n" + console());
	}

	/** Starts the server without waiting for it (e.g. while the console asks for a login). */
	public AspireServer launch(String... env) throws Exception {
		port = freePort();
		ProcessBuilder pb = new ProcessBuilder("bash", home.resolve("bin/aspire.sh").toString());
		Map<String, String> e = pb.environment();
		e.put("ASPIRE_HTTP_PORT", Integer.toString(port));
		for (String kv : env)
			e.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		pb.redirectErrorStream(true);
		pb.redirectOutput(home.resolve("log/console.log").toFile());
		process = pb.start();
		stdin = process.getOutputStream();
		return this;
	}

	public String console() throws IOException {
		return Files.readString(home.resolve("log/console.log"));
	}

	public HttpURLConnection open(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setConnectTimeout(5000);
		c.setReadTimeout(60000);
		return c;
	}

	public int status(String path) throws IOException {
		HttpURLConnection c = open(path);
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	/** The body of a GET, whatever its status. */
	public String get(String path) throws IOException {
		return body(open(path));
	}

	/** The answer of the admin servlet to the query, e.g. "cmd=health". */
	public String cmd(String query) throws IOException {
		return get("/aspire?" + query);
	}

	/** A POST of the body; the Cookie header is sent when not null. */
	public HttpURLConnection post(String path, String contentType, byte[] body, String cookie) throws IOException {
		HttpURLConnection c = open(path);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		c.getOutputStream().write(body);
		return c;
	}

	/** The body of the answer, whatever its status. */
	public static String body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		try {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	/** Writes a line to the server's shell. */
	public void type(String line) throws IOException {
		stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		stdin.flush();
	}

	/** Waits until the console output holds the text. */
	public String awaitConsole(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String out = console();
		while (!out.contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			out = console();
		}
		return out;
	}

	public File file(String relative) {
		return home.resolve(relative).toFile();
	}

	/** Writes the app bundle com.example:demo-app:1.0 into bundles/aspire: its pom, config/application.xml and these other entries (name, text, ...). */
	public void demoAppBundle(String applicationXml, String... entries) throws IOException {
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(home.resolve("bundles/aspire/demo-app-1.0.jar")))) {
			jar.putNextEntry(new JarEntry("META-INF/maven/com.example/demo-app/pom.xml"));
			jar.write("<project><groupId>com.example</groupId><artifactId>demo-app</artifactId><version>1.0</version><packaging>jar</packaging></project>".getBytes(StandardCharsets.UTF_8));
			jar.putNextEntry(new JarEntry("config/application.xml"));
			jar.write(applicationXml.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < entries.length; i += 2) {
				jar.putNextEntry(new JarEntry(entries[i]));
				jar.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** Compiles the source of a class of package t against the application jar and the OSGi API of Felix, into a new folder of the home. */
	public Path compile(String className, String source) throws IOException {
		Path work = Files.createTempDirectory(home, "bundle");
		Path src = Files.writeString(work.resolve(className + ".java"), source);
		File appJar = BUILT_HOME.resolve("bundles/aspire").toFile().listFiles((d, n) -> n.startsWith("aspire-application-"))[0];
		String cp = appJar + File.pathSeparator + BUILT_HOME.resolve("bin/felix.jar");
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", work.toString(), "-cp", cp, src.toString()) != 0)
			throw new IllegalStateException(className + " does not compile");
		return work;
	}

	/** Jars the classes of package t in that folder as the bundle name, with these headers ("Name: value"; null ones left out), and starts it with the Felix shell. */
	public void startBundle(Path classes, String name, String... headers) throws IOException {
		Manifest mf = new Manifest();
		Attributes at = mf.getMainAttributes();
		at.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		at.putValue("Bundle-ManifestVersion", "2");
		at.putValue("Bundle-SymbolicName", name);
		for (String header : headers)
			if (header != null)
				at.putValue(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
		File jar = classes.resolve(name + ".jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			for (String c : classes.resolve("t").toFile().list()) {
				out.putNextEntry(new JarEntry("t/" + c));
				out.write(Files.readAllBytes(classes.resolve("t/" + c)));
			}
		}
		type("start " + jar.toURI());
	}

	@Override
	public void close() throws Exception {
		if (process != null) {
			process.destroy();
			if (!process.waitFor(30, TimeUnit.SECONDS))
				process.destroyForcibly().waitFor();
		}
	}
}
