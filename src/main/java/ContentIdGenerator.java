/*
 * Builds MIME content IDs of the form seq.millis@host, looking up the host name again on every
 * call and taking seq from one synchronized counter shared by all callers.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

public class ContentIdGenerator {
	static int seq = 0;
	static String hostname;
	public static void getHostname() {
		try {
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			hostname = new Random(System.currentTimeMillis()).nextInt(100000)
					+ ".localhost";
		}
	}
	public static synchronized int getSeq() {
		// Returns the old value modulo 100000, so seq 100003 gives 3.
		return seq++ % 100000;
	}
	public static String getContentId() {
		getHostname();
		int c = getSeq();
		return new StringBuilder().append(c).append(".")
				.append(System.currentTimeMillis()).append("@")
				.append(hostname).toString();
	}
}
