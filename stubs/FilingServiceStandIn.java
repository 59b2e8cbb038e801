/*
 * FilingServiceStandIn: a stand-in, not part of FTSubmit. It answers for the filing web services
 * that FTSubmit.connect names (the federal test and production hosts and the two provincial AT1
 * hosts), which can't be reached from here.
 *
 * Start: java stubs/FilingServiceStandIn.java PORT STORE
 * It listens on localhost:PORT as an HTTP proxy. FTSubmit reaches it with the JVM's own settings
 * -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT, and trusts its certificate with
 * -Djavax.net.ssl.trustStore=STORE -Djavax.net.ssl.trustStorePassword=standin. For each
 * "CONNECT host:443" it answers 200, then speaks TLS over that socket with a self-signed
 * certificate (made with keytool at start, in the PKCS12 file STORE) that names the four hosts.
 * It reads the POST and answers from what it read:
 *   200 and <received host path contentType soapAction bytes> with one <part/> per multipart part;
 *   500 and a fault when the body, or a multipart body's first part, is empty;
 *   400 with no body when a JSON body is empty, as a REST service has no envelope for a fault.
 * One connection after another, until it is stopped.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class FilingServiceStandIn {
	static final String[] HOSTS = { "apps-ct.cra-arc.gc.ca", "apps.cra-arc.gc.ca",
			"citsoftwarecert.finance.gov.ab.ca", "citnetfile.finance.gov.ab.ca" };
	static final char[] PASSWORD = "standin".toCharArray();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		SSLSocketFactory tls = makeTls(new File(args[1]));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("FilingServiceStandIn listening on localhost:" + port);
		System.out.flush();
		while (true) {
			try (Socket socket = server.accept()) {
				serve(socket, tls);
			} catch (Exception e) {
				System.err.println("FilingServiceStandIn: " + e);
			}
		}
	}

	// A keystore made with the JDK's keytool in STORE, for all four host names.
	static SSLSocketFactory makeTls(File store) throws Exception {
		store.delete();
		StringBuilder san = new StringBuilder("SAN=");
		for (String host : HOSTS)
			san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "365", "-dname", "CN=" + HOSTS[0], "-ext", san.toString(),
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD),
				"-keypass", new String(PASSWORD)).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context.getSocketFactory();
	}

	static void serve(Socket socket, SSLSocketFactory tls) throws IOException {
		InputStream in = socket.getInputStream();
		String[] connect = readLine(in).split(" ");
		readHeaders(in);
		if (!connect[0].equals("CONNECT")) {
			socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
		socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		socket.getOutputStream().flush();

		try (SSLSocket ssl = (SSLSocket) tls.createSocket(socket, host, socket.getPort(), false)) {
			ssl.setUseClientMode(false);
			InputStream sin = ssl.getInputStream();
			String[] request = readLine(sin).split(" ");
			Map<String, String> headers = readHeaders(sin);
			String length = headers.get("content-length");
			byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
			for (int read = 0, n; read < body.length; read += n)
				if ((n = sin.read(body, read, body.length - read)) < 0)
					throw new IOException("body ended early");
			answer(ssl.getOutputStream(), host, request[1], headers, body);
		}
	}

	static void answer(OutputStream out, String host, String target, Map<String, String> headers, byte[] body)
			throws IOException {
		String contentType = headers.containsKey("content-type") ? headers.get("content-type") : "";
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String parts = "";
		boolean empty = body.length == 0;
		String boundary = param(contentType, "boundary");
		if (contentType.startsWith("multipart/") && boundary != null) {
			// bytes as ISO-8859-1 characters, so that lengths stay byte counts
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String[] pieces = text.split(Pattern.quote("--" + boundary), -1);
			for (int i = 1; i < pieces.length && !pieces[i].startsWith("--"); i++) {
				String piece = pieces[i].startsWith("\r\n") ? pieces[i].substring(2) : pieces[i];
				int split = piece.indexOf("\r\n\r\n");
				Map<String, String> partHeaders = new HashMap<String, String>();
				for (String line : piece.substring(0, Math.max(split, 0)).split("\r\n"))
					putHeader(partHeaders, line);
				String content = split < 0 ? "" : piece.substring(split + 4);
				if (content.endsWith("\r\n"))
					content = content.substring(0, content.length() - 2);
				if (i == 1 && content.isEmpty())
					empty = true;
				parts += "<part contentType=\"" + escape(partHeaders.get("content-type")) + "\" contentId=\""
						+ escape(partHeaders.get("content-id")) + "\" bytes=\"" + content.length() + "\"/>";
			}
		}
		String status, reply;
		if (empty && contentType.startsWith("application/json")) {
			status = "400 Bad Request";
			reply = "";
		} else if (empty) {
			status = "500 Internal Server Error";
			reply = "<soapenv:Fault>\r\n<faultcode>Client</faultcode>\r\n<faultstring>Empty request to " + escape(host)
					+ escape(path) + "</faultstring>\r\n</soapenv:Fault>\r\n";
		} else {
			status = "200 OK";
			reply = "<received host=\"" + escape(host) + "\" path=\"" + escape(path) + "\" contentType=\""
					+ escape(contentType) + "\" soapAction=\"" + escape(headers.get("soapaction")) + "\" bytes=\""
					+ body.length + "\">" + parts + "</received>\r\n";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	// The value of NAME=value or NAME="value" in a header such as Content-Type, or null.
	static String param(String header, String name) {
		for (String piece : header.split(";")) {
			String[] pair = piece.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equalsIgnoreCase(name))
				return pair[1].replace("\"", "");
		}
		return null;
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
			putHeader(headers, line);
		return headers;
	}

	// "Name: value" goes in as name (lower case) to value.
	static void putHeader(Map<String, String> headers, String line) {
		if (line.contains(":"))
			headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0)
				throw new IOException("connection ended mid-line");
			if (b != '\r')
				line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
