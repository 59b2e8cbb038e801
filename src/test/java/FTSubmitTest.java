/*
 * Tests FTSubmit against FilingServiceStandIn, started once as a child JVM on a free loopback
 * port, where it acts as an HTTPS proxy with a certificate it makes at start. Most tests call
 * FTSubmit.connect in this JVM, with HTTPS routed through the child and FTSubmit's temp directory
 * and log pointed at a fresh folder for each test; two run main in a separate JVM and check exit
 * codes and files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FTSubmit, run against stubs/FilingServiceStandIn, which is started here as a child process. */
class FTSubmitTest {
	static final String ENVELOPE = "<soapenv:Envelope><soapenv:Body>return</soapenv:Body></soapenv:Envelope>";
	static final String TEST_HOST = "https://apps-ct.cra-arc.gc.ca/ebci/";
	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	static final String STORE = "target/standin.p12";
	static Process standIn;
	static String port;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStandIn() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = String.valueOf(free.getLocalPort());
		}
		standIn = new ProcessBuilder(JAVA, "stubs/FilingServiceStandIn.java", port, STORE).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		// Blocks until the child prints its listening line, which comes only after keytool has
		// written STORE, so the trust store named below exists.
		while (!out.readLine().contains("listening"))
			;
		// Routes this JVM's HTTPS through the child and trusts its certificate; the password is
		// the one the child gives keytool.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", port);
		System.setProperty("javax.net.ssl.trustStore", STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	@BeforeEach
	void debugMode() {
		// Reset before each test, as these are static and productionLogsAreEncoded turns test mode
		// off, which sends requests to the production host.
		FTSubmit.bTestWSDL = true;
		// Ends in a separator so that names added to it land inside dir, where the tests read
		// saved requests, responses and logs.
		FTSubmit.strTempDir = dir + File.separator;
		Utils.m_strLogFile = FTSubmit.strTempDir + "ftsubmit.log";
	}

	/** FTSubmit.connect as main calls it, with SOURCE as SRC; returns the answer that main saves. */
	String connect(String type, String year, String source) throws Exception {
		Files.write(dir.resolve("src.txt"), source.getBytes("UTF-8"));
		String[] returns = new String[1];
		FTSubmit.connect(dir.resolve("src.txt").toString(), returns, type, year, FTSubmit.strTempDir + "out.xml");
		return returns[0];
	}

	/** The stand-in's answer for a plain (not multipart) body of BYTES posted to URL. */
	static String received(String url, String contentType, int bytes) throws Exception {
		URL u = new URL(url);
		return "<received host=\"" + u.getHost() + "\" path=\"" + u.getPath() + "\" contentType=\"" + contentType
				+ "\" soapAction=\"" + url + "\" bytes=\"" + bytes + "\"></received>";
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(dir.resolve(name)), "UTF-8");
	}

	int ftsubmit(String... args) throws Exception {
		// Headless makes any message box throw HeadlessException instead of waiting, and all
		// output goes to console.txt for later checks.
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-Djava.awt.headless=true",
				"-Dhttps.proxyHost=localhost", "-Dhttps.proxyPort=" + port, "-Djavax.net.ssl.trustStore=" + STORE,
				"-Djavax.net.ssl.trustStorePassword=standin", "-cp", "target/classes", "FTSubmit"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("console.txt").toFile())
				.start().waitFor();
	}

	@Test
	void startAndLog() throws Exception {
		// A fresh log: a first line starting with a yyyy-mm-dd date and holding Version= before
		// CRLF, then anything up to FTSubmit Done and a 60-dash rule.
		String newLog = "\\d{4}-\\d\\d-\\d\\d at [^\n]* Version=[^\n]*\r\n(?s).*\nFTSubmit Done\n-{60}\n";
		Files.write(dir.resolve("return.xml"), ENVELOPE.getBytes("UTF-8"));
		// The output path must hold a backslash: the log is expected at the text before it plus
		// ftsubmit.log, one file named out\ftsubmit.log where the separator is /.
		String[] args = { dir.resolve("return.xml").toString(), dir + File.separator + "out\\response.xml", "e", "2024", "debug" };
		assertEquals(0, ftsubmit(args));
		assertEquals(received(TEST_HOST + "pfeo/ws/services/FileReturnService?wsdl", "text/xml; charset=UTF-8",
				ENVELOPE.length()), read("out\\response.xml"));
		String log = read("out\\ftsubmit.log");
		assertTrue(log.matches(newLog), log);

		assertEquals(0, ftsubmit(args));
		String appended = read("out\\ftsubmit.log");
		assertTrue(appended.startsWith(log) && appended.substring(log.length()).matches("[^\n]* Version=(?s).*\nFTSubmit Done\n-{60}\n"));

		// 10001 zero bytes push the log past the size at which the next run is expected to move it
		// whole to ftsubmit-bak.log and start anew.
		Files.write(dir.resolve("out\\ftsubmit.log"), new byte[10001], StandardOpenOption.APPEND);
		long size = Files.size(dir.resolve("out\\ftsubmit.log"));
		assertEquals(0, ftsubmit(args));
		assertEquals(size, Files.size(dir.resolve("out\\ftsubmit-bak.log")));
		assertTrue(read("out\\ftsubmit.log").matches(newLog));
	}

	@Test
	void wrongArgumentsExitOne() throws Exception {
		Files.write(dir.resolve("return.xml"), ENVELOPE.getBytes("UTF-8"));
		String src = dir.resolve("return.xml").toString(), output = dir + File.separator + "out\\response.xml";
		assertEquals(1, ftsubmit(src, output, "e", "2024"));
		assertEquals(1, ftsubmit(src, output, "e", "2024", "debug", "x"));
		// no backslash: a message box, which fails headless
		assertEquals(1, ftsubmit(src, dir + File.separator + "response.xml", "e", "2024", "debug"));
		assertTrue(read("console.txt").contains("HeadlessException"));
	}

	@Test
	void soapService() throws Exception {
		String answer = connect("e", "2024", ENVELOPE);
		assertEquals(received(TEST_HOST + "pfeo/ws/services/FileReturnService?wsdl", "text/xml; charset=UTF-8",
				ENVELOPE.length()), answer);
		assertEquals(ENVELOPE, read("request-e.xml"));
		assertEquals(answer, read("response-e.xml"));
		// sent in the charset that it declares, not the platform's (ISO-8859-1 in the build)
		String accented = "<r>Num\u00e9ro</r>";
		assertEquals(received(TEST_HOST + "pfeo/ws/services/FileReturnService?wsdl", "text/xml; charset=UTF-8",
				accented.getBytes("UTF-8").length), connect("e", "2024", accented));
		// a certificate that the platform's trust store doesn't hold is refused
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		try {
			assertTrue(connect("e", "2024", ENVELOPE).contains("PKIX path building failed"));
		} finally {
			System.setProperty("javax.net.ssl.trustStore", STORE);
			System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		}
	}

	@Test
	void serviceByTypeAndYear() throws Exception {
		// Each row is type, year and expected path under TEST_HOST; a six-digit year sends both a
		// and o to the T2 service.
		String[][] cases = { { "a", "2024", "awsc/tdd/ws/2024/CertTestDeliveryService" },
				{ "a", "202412", "awsc/tdd/ws/202412/CertTestT2Service" },
				{ "o", "2024", "awsc/tdd/ws/2024/CertTestNOAService" },
				{ "o", "202412", "awsc/tdd/ws/202412/CertTestT2Service" } };
		for (String[] c : cases)
			assertEquals(received(TEST_HOST + c[2], "text/xml; charset=UTF-8", ENVELOPE.length()), connect(c[0], c[1], ENVELOPE));
	}

	@Test
	void t2ReturnWithAttachments() throws Exception {
		Files.write(dir.resolve("a.bin"), new byte[] { 0, 1, 2, 3 });
		Files.write(dir.resolve("b.bin"), "12345678".getBytes("UTF-8"));
		// Type t takes the envelope and attachment paths joined by |; the reply must list the
		// envelope, then 4 and 8 octet-stream bytes, in that order.
		String answer = connect("t", "2024", ENVELOPE + "|" + dir.resolve("a.bin") + "|" + dir.resolve("b.bin"));
		assertTrue(answer.matches("<received host=\"apps-ct.cra-arc.gc.ca\" path=\"/ebci/tgif/t2ws/services/T2FileReturnService\""
				+ " contentType=\"multipart/related; boundary=&quot;===\\d+===&quot;; type=&quot;text/xml&quot;\" .*"), answer);
		assertTrue(answer.endsWith("><part contentType=\"text/xml; charset=UTF-8\" contentId=\"\" bytes=\"" + ENVELOPE.length()
				+ "\"/><part contentType=\"application/octet-stream\" contentId=\"\" bytes=\"4\"/>"
				+ "<part contentType=\"application/octet-stream\" contentId=\"\" bytes=\"8\"/></received>"), answer);
		assertTrue(read("request-t.xml").contains("\r\n\r\n12345678\r\n--"));
	}

	@Test
	void t2Wac() throws Exception {
		assertEquals(received(TEST_HOST + "tgif/t2ws/services/T2FileReturnService?wsdl", "text/xml", ENVELOPE.length()),
				connect("w", "2024", ENVELOPE));
	}

	@Test
	void provincialAt1() throws Exception {
		assertEquals(received("https://citsoftwarecert.finance.gov.ab.ca/CITNetFile-PublicWebServices-context-root/"
				+ "CITReturnFilingSoap12HttpPort?WSDL", "application/soap+xml; charset=UTF-8", ENVELOPE.length()),
				connect("b", "2024", ENVELOPE));
	}

	@Test
	void eDocumentsXop() throws Exception {
		Files.write(dir.resolve("a.pdf"), new byte[3]);
		Files.write(dir.resolve("b.pdf"), new byte[5]);
		String envelope = "<e><d id=\"1\"><xop:Include href=\"\"/></d><d id=\"2\"><xop:Include href=\"\"/></d></e>";
		String answer = connect("c", "2024", envelope + "|" + dir.resolve("a.pdf") + "|" + dir.resolve("b.pdf"));
		assertTrue(answer.contains(" path=\"/ebci/awsc/tdd/ws/2024/CertTestEDocService\" contentType=\"multipart/related; "
				+ "boundary=&quot;===") && answer.contains("type=&quot;application/xop+xml&quot;; start-info=&quot;text/xml&quot;\""), answer);
		String request = read("request-c.xml");
		// Each match gives a d element's id and the cid filled into its empty href; ids must come
		// as 1 then 2, and the expected parts reuse those cids with 3 and 5 bytes.
		Matcher cid = Pattern.compile("\"(\\d)\"><xop:Include href=\"cid:([^\"]+)\"").matcher(request);
		String parts = "";
		for (int i = 1; cid.find(); i++) {
			assertEquals(String.valueOf(i), cid.group(1));
			parts += "<part contentType=\"application/octet-stream\" contentId=\"" + cid.group(2) + "\" bytes=\"" + (i == 1 ? 3 : 5) + "\"/>";
		}
		// The envelope must come first, as application/xop+xml, directly followed by those parts,
		// under a content id of its own.
		Matcher envelopePart = Pattern.compile("<part contentType=\"application/xop\\+xml; charset=UTF-8; type=&quot;text/xml&quot;\""
				+ " contentId=\"([^\"]+)\" bytes=\"\\d+\"/>" + Pattern.quote(parts + "</received>")).matcher(answer);
		assertTrue(envelopePart.find(), answer);
		assertFalse(parts.contains(envelopePart.group(1)));
		// With limit -1, pieces minus one counts the occurrences: one binary transfer encoding per
		// part, three in all.
		assertEquals(3, request.split("Content-Transfer-Encoding: binary\r\n", -1).length - 1);
	}

	@Test
	void t3Json() throws Exception {
		String json = "{\"return\":\"t3\"}";
		assertEquals(received(TEST_HOST + "eftr/api/2024/efile/t3", "application/json; charset=UTF-8", json.length()),
				connect("s", "2024", json));
		assertEquals(json, read("request-s.json"));
		assertTrue(read("response-s.json").startsWith("<received"));
		// For type g the year argument carries the year and an id joined by |, and the id becomes
		// a path segment.
		assertEquals(received(TEST_HOST + "eftr/api/2024/efile/beno/U123/additionalReportableEntities",
				"application/json; charset=UTF-8", json.length()), connect("g", "2024|U123", json));
	}

	@Test
	void productionLogsAreEncoded() throws Exception {
		// With test mode off the production host is expected, and the saved request and response
		// keep their lengths but not their text.
		FTSubmit.bTestWSDL = false;
		String answer = connect("e", "2024", ENVELOPE);
		assertEquals(received("https://apps.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl",
				"text/xml; charset=UTF-8", ENVELOPE.length()), answer);
		assertEquals(ENVELOPE.length(), read("request-e.xml").length());
		assertNotEquals(ENVELOPE, read("request-e.xml"));
		assertEquals(answer.length(), read("response-e.xml").length());
		assertNotEquals(answer, read("response-e.xml"));
	}

	@Test
	void errorAnswerKeepsCrlfLines() throws Exception {
		// An empty envelope gets the child's 500 fault, whose lines end in CRLF; the answer must
		// keep those pairs and hold no bare newline.
		String answer = connect("e", "2024", "");
		assertTrue(answer.contains("Fault") && answer.endsWith("\r\n") && answer.split("\r\n").length > 1, answer);
		assertFalse(answer.replace("\r\n", "").contains("\n"));
		// an error with no body, as the stand-in answers an empty JSON request
		assertEquals("", connect("s", "2024", ""));
	}

	@Test
	void unknownTypeSavesTheException() throws Exception {
		// Type x names no service, so connect is expected to fail with a MalformedURLException
		// whose message is the answer and is also written to the response file and log.
		String answer = connect("x", "2024", ENVELOPE);
		assertTrue(read("response-x.xml").startsWith("java.net.MalformedURLException: " + answer + "\n"));
		assertTrue(read("ftsubmit.log").contains("Connect error: " + answer + "\n"));
	}
}
