/*
 * Stand-in for the outside servers the driver talks to, which can't be had here: one HTTPS server
 * on 127.0.0.1 that answers from the plain data files under stubs/data (the folder is the system
 * property standin.data, else stubs/data below the working folder). At start it makes a
 * self-signed certificate with keytool for the names in stubs/data/hosts (kept and reused while <dir>
 * holds it) and writes <dir>/truststore.jks (password changeit) and <dir>/hosts, which the JVM that
 * runs the driver is given with -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file.
 * By hand: java -cp target/test-classes stub.StandInServer [port [dir]] (443, target/standin).
 */
package stub;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer
{
	public static final String PASSWORD = "changeit";

	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path data;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private StandInServer(int port, Path dir) throws Exception
	{
		data = Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath();
		List<String> names = hostNames();
		Files.createDirectories(dir);
		Files.write(dir.resolve("hosts"), Files.readAllLines(data.resolve("hosts")));
		Path keys = dir.resolve("standin.p12");
		if (!Files.exists(keys) || !Files.exists(dir.resolve("truststore.jks"))) {
			Files.deleteIfExists(keys);
			makeCertificate(keys, dir.resolve("truststore.jks"), names);
		}

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(executor);
		// Every path goes to the sign-in part, which hands what it does not serve to the REST part.
		handle("/", new SignInHandler(data, new ExcelRestHandler(data.resolve("workbooks"))));
		server.start();
	}

	public static StandInServer start(int port, Path dir) throws Exception
	{
		return new StandInServer(port, dir);
	}

	/** The port it listens on (the one chosen when started with 0). */
	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** "METHOD path?query" of each request so far, the path decoded. */
	public List<String> requests()
	{
		return requests;
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		Path dir = Paths.get(args.length > 1 ? args[1] : "target/standin").toAbsolutePath();
		StandInServer s = start(port, dir);
		System.out.println("Stand-in on https://127.0.0.1:" + s.getPort() + "; JVM options: -Djdk.net.hosts.file=" + dir.resolve("hosts")
				+ " -Djavax.net.ssl.trustStore=" + dir.resolve("truststore.jks") + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
	}

	private void handle(String path, HttpHandler handler)
	{
		server.createContext(path, handler).getFilters().add(new Filter() {
			@Override
			public void doFilter(HttpExchange exchange, Chain chain) throws java.io.IOException
			{
				String query = exchange.getRequestURI().getQuery();
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
				try {
					chain.doFilter(exchange);
				} catch (RuntimeException e) {
					send(exchange, 500, "text/plain", String.valueOf(e));
				}
			}

			@Override
			public String description()
			{
				return "request log";
			}
		});
	}

	/** Sends a whole answer in UTF-8. */
	static void send(HttpExchange exchange, int status, String contentType, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The names after the address on each line of the hosts file. */
	private List<String> hostNames() throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (String line : Files.readAllLines(data.resolve("hosts")))
			if (!line.trim().startsWith("#"))
				for (String part : line.trim().split("\\s+"))
					if (!part.isEmpty() && !Character.isDigit(part.charAt(0)))
						names.add(part);
		return names;
	}

	private static void makeCertificate(Path keys, Path trust, List<String> names) throws Exception
	{
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String name : names)
			san.append(",dns:").append(name);
		Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
		Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=" + names.get(0), "-ext", san.toString(), "-keystore", keys.toString(),
				"-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed: " + output);

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("standin", keyStore.getCertificate("standin"));
		try (OutputStream out = Files.newOutputStream(trust)) {
			trustStore.store(out, PASSWORD.toCharArray());
		}
	}
}
