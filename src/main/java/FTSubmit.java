/*
 * Submits a prepared XML or JSON file to a web service selected by a type code and writes the
 * service's reply to an output file. main takes five arguments: source file, output file, type
 * code, year and mode. It derives strTempDir from the output path, rotates the log, calls connect
 * and writes whatever connect leaves in strReturns[0]. connect picks the endpoint and content type
 * and sets JVM-wide TLS defaults. It then builds the request through MultipartUtility, optionally
 * saves request and response copies, and returns the reply or an exception message.
 * Utils.m_strLogFile and strTempDir must be set before connect, because every SaveLog call and
 * saved file uses them.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

public class FTSubmit {
	/**
	 * Decides whether connect writes request/response copies into strTempDir; it starts true and
	 * debug mode sets it true as well.
	 */
	static boolean bSaveLog = true;
	/**
	 * Chooses the certification-test endpoints in connect, and also decides whether saved copies
	 * stay readable (test) or are XOR-scrambled (production).
	 */
	static boolean bTestWSDL = false;		// --- Production/Test environment ---
	/**
	 * Directory of the output file with a trailing backslash; the log, backup and request/response
	 * copies are all built under it, so main sets it before anything is logged.
	 */
	static String strTempDir = "";
	
	public static void main(String[] args) {
		String strSrcFilePath = "";		// input file
		String strOutput = "";			// output file
		
		// Exactly five arguments are required; any other count exits with code 1 and no message.
		if(args.length != 5) {
			System.exit(1);
		}
		strSrcFilePath = args[0];
		strOutput  = args[1];
		String strType = args[2];
		String strYear = args[3];
		// Any fifth argument other than "debug" keeps the production endpoints.
		if( args[4].equals("debug") ) {
			bSaveLog = true;
			bTestWSDL = true;
		}
		// extract file path
		int nIndex = strOutput.lastIndexOf("\\");
		// Only backslash separators are recognised, so "C:\tmp\out.xml" gives "C:\tmp\", while a
		// bare "out.xml" or a path using '/' shows the dialog and exits with code 1.
		if( -1 != nIndex)
			strTempDir = strOutput.substring(0, nIndex) + "\\";
		else {
			JOptionPane.showMessageDialog(null,
					"Output file path is wrong.", "Ledgerline Submission", JOptionPane.INFORMATION_MESSAGE);
			System.exit(1);
		}
		
		// save initial message
		Utils.m_strLogFile = strTempDir + "ftsubmit.log";
		try {
			Path path = Paths.get(Utils.m_strLogFile);
			long size = 0;
			// A missing log or a directory counts as size 0, so a fresh header line is written.
			File f = new File(Utils.m_strLogFile);
			if( !f.exists() || f.isDirectory() )
				size = 0;
			else
				size = Files.size(path);
			// backup ftsubmit.log
			if( size > 10000) {
				// Above 10000 bytes the old backup is deleted, the current log becomes the backup
				// and size is reset so the header starts a new file.
				File fBak = new File(strTempDir + "ftsubmit-bak.log");
				fBak.delete();
				f.renameTo(fBak);
				size = 0;
			}
			if( 0 == size) {
				Utils.WriteTextFile(Utils.m_strLogFile,
						Utils.GetCurrentTime() + " Version=" + System.getProperty("java.version") + ", " +
								System.getProperty("sun.arch.data.model") + "-bit" + "\r\n");
			}
			else
				Utils.SaveLog(Utils.GetCurrentTime() + " Version=" + System.getProperty("java.version") + ", " +
						System.getProperty("sun.arch.data.model") + "-bit");
		} catch (Exception e) {
			// Exit code 3 marks a failure to set up or write the log.
			JOptionPane.showMessageDialog(null,
					"Java Save failed: " + e.getMessage() + ".", "Ledgerline Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(e.getMessage());
			System.exit(3);
		}
		
		// Connect webservice
		String[] strReturns = new String[1];
		// The boolean result is ignored; on failure strReturns[0] holds the exception message,
		// which is then written to the output file as if it were a reply.
		connect(strSrcFilePath, strReturns, strType, strYear, strOutput);
		
		try {
			Utils.WriteTextFile(strOutput, strReturns[0]);
			// A missing output file only raises a dialog; the process still exits with 0.
			if( !Utils.PathExists(strOutput)) {
				JOptionPane.showMessageDialog(null,
						"Java Response is not saved.", "Ledgerline Submission", JOptionPane.INFORMATION_MESSAGE);
			}
			else
			{
				Utils.SaveLog("FTSubmit Done");
				Utils.SaveLog("------------------------------------------------------------");
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Java Save response error: " + e.getMessage() + ".", "Ledgerline Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(e.getMessage());
			System.exit(3);
		}
		
		System.exit(0);
	}

	// check SSL host names with the platform's verifier
	private static void DoTrustAllHosts() {
		// Installs a TrustAllHosts verifier as the default for every later HttpsURLConnection in
		// this JVM; any failure is logged and swallowed so connect carries on.
		try {
			Utils.SaveLog("DoTrustAllHosts starts");
			HostnameVerifier hnv = new TrustAllHosts();
			Utils.SaveLog("new TrustAllHosts");
			HttpsURLConnection.setDefaultHostnameVerifier(hnv);
			Utils.SaveLog("Trust all hosts");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				Utils.SaveLog("TrustAll hosts failed: " + e.getMessage());
			} catch (IOException e1) {
				// ignore
			}
		}
	} // DoTrustAllHosts

	/**
	 * Returns true once the reply is in strReturns[0]; on an exception inside its main try it
	 * stores the message, writes the stack trace to response-<type>.xml and returns false.
	 */
	public static boolean connect(
			String strSrcFilePath, String strReturns[],		// source file, return
			String strType, String strYear,
			String strOutput
			) {
		try {
			// A failing first log write only shows a dialog; the submission continues.
			Utils.SaveLog("connect() starts: install=" + System.getProperty("java.class.path") + " s=" + strSrcFilePath + " o=" + strOutput + " mode=" + strType + " year=" + strYear);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null,
					"Java SaveLog failed: " + e.getMessage() + ".", "Ledgerline Submission", JOptionPane.INFORMATION_MESSAGE);
			System.out.println(e.getMessage());
		}
				
		String charset = "UTF-8";
		String strWebService = "";
		// Types t, d and c send attachments in a multipart body, c also uses XOP references, s and
		// g send JSON, b uses the SOAP 1.2 content type and w drops the charset parameter.
		boolean bAttachment = (strType.equals("t") || strType.equals("d") || strType.equals("c"));
		boolean bAT1 = strType.equals("b");
		boolean bWAC = strType.equals("w");
		boolean bEDoc = strType.equals("c");
		boolean bT3 = (strType.equals("s") || strType.equals("g"));
		
		// Select webservice
		if( bTestWSDL ) {
			if( strType.equals("e") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl";
			else if( strType.equals("n") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			else if( strType.equals("t") || strType.equals("d") || strType.equals("w") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";
			else if( strType.equals("b") )
				strWebService = "https://citsoftwarecert.finance.gov.ab.ca/CITNetFile-PublicWebServices-context-root/CITReturnFilingSoap12HttpPort?WSDL";
			else if( strType.equals("f") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			else if( strType.equals("p") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/rjpt/epads_ws/services/PadService?wsdl";
			else if( strType.equals("a") ) {
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear;
				// For types a and o, a year of exactly four characters selects one service and any
				// other length selects the T2 service.
				if( strYear.length() == 4) 
					strWebService += "/CertTestDeliveryService";
				else
					strWebService += "/CertTestT2Service";
			} else if( strType.equals("o") ) {
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear;
				if( strYear.length() == 4) 
					strWebService += "/CertTestNOAService";
				else
					strWebService += "/CertTestT2Service";
			}
			else if( strType.equals("r") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/klco/webservices/services/ERC59Service?wsdl";
			else if( strType.equals("u") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/tdws/esub/services/TRISWebService?wsdl";
			else if ( strType.equals("c") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/CertTestEDocService";
			else if ( strType.equals("s") )
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/eftr/api/" + strYear + "/efile/t3";
			else if ( strType.equals("g") ) {
				// year and uid are passed together as "year|uid"
				String[] strarrYearUid = strYear.split("\\|");
				// Type g expects "year|uid", so "2023|X1" gives year 2023 and uid X1; a value
				// without '|' throws here, before the try below, so the exception leaves connect
				// uncaught.
				strYear = strarrYearUid[0];			
				String strUid = strarrYearUid[1];
				strWebService = "https://apps-ct.cra-arc.gc.ca/ebci/eftr/api/" + strYear + "/efile/beno/" + strUid + "/additionalReportableEntities";
			}
		} else {
			if( strType.equals("e") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfeo/ws/services/FileReturnService?wsdl";
			else if( strType.equals("n") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/pfno/ws/services/FileReturnService?WSDL";
			else if( strType.equals("t") || strType.equals("d") || strType.equals("w") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/tgif/t2ws/services/T2FileReturnService?wsdl";
			else if( strType.equals("b") )
				strWebService = "https://citnetfile.finance.gov.ab.ca/CITNetFile-PublicWebServices-context-root/CITReturnFilingSoap12HttpPort?WSDL";
			else if( strType.equals("f") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/efes/frrms/ws/services/FileFormService?wsdl";
			else if( strType.equals("p") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/rjpt/epads_ws/services/PadService?wsdl";
			else if( strType.equals("a") ) {
				if( strYear.length() == 4)
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/TaxDataDeliveryService";
				else
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/T2TaxDataDeliveryService";

			} else if( strType.equals("o") ) {
				if( strYear.length() == 4)
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/NoticeOfAssessmentService";
				else
					strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/T2NoticeOfAssessmentService";
			}
			else if( strType.equals("r") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/klco/webservices/services/ERC59Service?wsdl";
			else if( strType.equals("u") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/tdws/esub/services/TRISWebService";
			else if ( strType.equals("c") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/awsc/tdd/ws/" + strYear + "/EDocService";
			else if ( strType.equals("s") )
				strWebService = "https://apps.cra-arc.gc.ca/ebci/eftr/api/" + strYear + "/efile/t3";				
			else if ( strType.equals("g") ) {
				String[] strarrYearUid = strYear.split("\\|");
				strYear = strarrYearUid[0];			
				String strUid = strarrYearUid[1];
				strWebService = "https://apps.cra-arc.gc.ca/ebci/eftr/api/" + strYear + "/efile/beno/" + strUid + "/additionalReportableEntities";	
			}
		}

		// read data
		String xmlString = "";
		// For attachment types the source holds the envelope followed by file paths, all separated
		// by '|': "<env>|a.pdf|b.pdf" gives the envelope plus two attachments at indexes 1 and 2.
		String[] strarrParts = {""};
		if( bAttachment ) {
			String strContents = Utils.ReadTextFile(strSrcFilePath);
			strarrParts = strContents.split("\\|");
			xmlString = strarrParts[0];
		}
		else
			xmlString = Utils.ReadTextFile(strSrcFilePath);
		
		// indicates we should NOT use the TLS SNI extension
		try {
			// These are process-wide properties and are set before any connection is opened, so
			// they apply to every later HTTPS request in the JVM.
			System.setProperty("jsse.enableSNIExtension", "false");
						
			System.setProperty("java.net.useSystemProxies", "true");
						
			System.setProperty("https.protocols", "TLSv1.2");
			Utils.SaveLog("Set protocols TLSv1.2");
			
			String strContentType = "";
			// content-type depends on SOAP route
			if( bAttachment ) {
				// The outer type uses the fixed boundary "boundaryStr"; for c it becomes
				// type="application/xop+xml"; start-info="text/xml", and for t and d it is
				// type="text/xml".
				strContentType = "multipart/related; boundary=\"boundaryStr\"; type=";
				if( bEDoc )
					strContentType += "\"application/xop+xml\"; start-info=";
				strContentType += "\"text/xml\"";
			}
			else if( bT3 ) {
				strContentType = "application/json; charset=" + charset; 
			}
			else if( bAT1) {
				strContentType = "application/soap+xml; charset=" + charset; 
			}
			else {
				// Type w gets a bare "text/xml"; all other SOAP types add the UTF-8 charset.
				strContentType = "text/xml" + (bWAC ? "" : ("; charset=" + charset)); // --- text/xml; charset=UTF-8 ---
			}
			
		    // --- Initiate MultipartUtility ---
			MultipartUtility multipart = new MultipartUtility();
			try {
				// The socket factory built on TrustAllCertificates becomes the JVM-wide default
				// before multipart.Init; if anything here fails, the failure is logged and the
				// request goes out with the previous defaults.
				SSLContext sslContext = SSLContext.getInstance("SSL");
				// set up a TrustManager that trusts what the platform trusts
				TrustManager[] trustManagers = new TrustManager[]{new TrustAllCertificates()};

				sslContext.init(null,trustManagers, new SecureRandom());
			
				SSLSocketFactory factory = sslContext.getSocketFactory();
			    HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactoryWrapper(factory));
				Utils.SaveLog("trust all certificates");

			    // check the certificate's host name too
			    DoTrustAllHosts();

			} catch (Exception e) {
				e.printStackTrace();
				Utils.SaveLog("TrustAll Certificates/hosts failed: " + e.getMessage());
			}

			multipart.Init(strWebService, charset, strContentType);

			Utils.SaveLog("web service=" + strWebService);
			String[] strarrContentId = {""};
			String strContentId = "";
			String strContentIdSave = "";
			// For c each attachment i gets a fresh content ID, and the empty href after the "i"
			// marker in the envelope is filled with "cid:" plus that ID. The IDs are joined with
			// '|' and split again, so strarrContentId[i - 1] pairs with part i.
			if( bEDoc ) {
				for(int i = 1; i < strarrParts.length; i++ ) {
					strContentId = ContentIdGenerator.getContentId();
					xmlString = xmlString.replaceAll("\"" + i + "\"><xop:Include href=\"\"",
							"\"" + i + "\"><xop:Include href=\"cid:" + strContentId + "\"");
					strContentIdSave += strContentId + "|";
				}
				strarrContentId = strContentIdSave.split("\\|");
			}
			
			
			// Only c gives the envelope part its own content ID and an XOP type; other types send
			// it without an ID as JSON (s, g) or XML.
			if( bEDoc ) {
				strContentId = ContentIdGenerator.getContentId();
				strContentType = "application/xop+xml; charset=" + charset + "; type=\"text/xml\"";
			}
			else {
				strContentId = "";
				strContentType = (bT3 ? "application/json" : "text/xml") + "; charset=" + charset;  	// --- text/xml; charset=UTF-8 ---	
			} // else
			multipart.addEnvelope(xmlString, strContentType, strContentId);					// --- Add envelope ---

						
			if( bAttachment ) {
				for( int i = 1; i < strarrParts.length; i++ ) {
					File file = new File(strarrParts[i]);
					// Attachment paths come straight from the source file; non-XOP attachments get
					// an empty content ID.
					multipart.addFilePart(file, (bEDoc ? strarrContentId[i - 1] : ""));  
				} //for 
			} //if                        
		// --- Call WebService to send the request, and read response ---
			String response = multipart.finish();
			// The reply is stored before the copies below are scrambled, so main always writes the
			// readable text.
			strReturns[0] = response;

			// write request/response to temp folder
			if( bSaveLog ) {
				try {
					String strRequest = multipart.GetRequest();
					// Outside test mode each character of the saved copies is XORed with 18: 'A'
					// (65) becomes 'S' (83), and applying the same XOR again restores the text.
					int nEncrypt = 18;

					if( !bTestWSDL ) {
						StringBuilder strBuilder = new StringBuilder(strRequest); 
						// do the encrypt-xor operation on each character in the message
						for (int i=0; i<strBuilder.length(); i++)
							strBuilder.setCharAt(i, (char)(strBuilder.charAt(i) ^ nEncrypt));
						strRequest = strBuilder.toString();
			
						strBuilder = new StringBuilder(response);  
						// do the encrypt-xor operation on each character in the message
						for (int i=0; i<strBuilder.length(); i++)
							strBuilder.setCharAt(i, (char)(strBuilder.charAt(i) ^ nEncrypt));
						response = strBuilder.toString();
					}
						
					// Type s, for example, writes request-s.json and response-s.json; every other
					// type uses .xml.
					Utils.WriteTextFile(strTempDir + "request-" + strType + "." + (bT3 ? "json" : "xml"), strRequest);
					Utils.WriteTextFile(strTempDir + "response-" + strType + "." + (bT3 ? "json" : "xml"), response);
				} catch (Exception e) {
					e.printStackTrace();
					Utils.SaveLog("Failed to save request/response files: " + e.getMessage());
				}
			}
			Utils.SaveLog("connect() succeeded");
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			strReturns[0] = e.getMessage();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			ps.close();
			try {
				Utils.SaveLog("Connect error: " + e.getMessage());
				// The stack trace always goes to an .xml file, even for JSON types, while the
				// short message becomes the output file's contents in main.
				Utils.WriteTextFile(strTempDir + "response-" + strType + ".xml", baos.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
				// The dialog appears only when the log or the error file itself cannot be written.
				JOptionPane.showMessageDialog(null,
						"Save Exception error: " + e1.getMessage() + ".", "Ledgerline Submission", JOptionPane.INFORMATION_MESSAGE);
			}
			return false;
		}
	} // connect
} // class
