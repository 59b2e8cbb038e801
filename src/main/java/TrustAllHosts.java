import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustAllHosts implements HostnameVerifier {
	/**
	 * Captured once at class load. If this class is later installed as the default, it
	 * still delegates to the earlier verifier instead of calling itself.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.net.ssl.HostnameVerifier#verify(java.lang.String,
	 * javax.net.ssl.SSLSession)
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Check the host name with the platform's verifier
		return PLATFORM_VERIFIER.verify(hostname, session);
	}
}
