import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Despite the name, every check goes to the platform's trust manager, so a chain that store can't
 * verify throws CertificateException.
 */
public class TrustAllCertificates implements X509TrustManager {
	// The platform's trust manager, on the trust store that the JVM's settings name
	private final X509TrustManager platformTrustManager;

	public TrustAllCertificates() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes init use the store that javax.net.ssl.trustStore names when this
		// runs, or the JDK default if none is named.
		factory.init((KeyStore) null);
		platformTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Check the chain with the platform's trust manager
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Check the chain with the platform's trust manager
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platformTrustManager.getAcceptedIssuers();
	}
}
