import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server.
 * 
 */
public class MultipartUtility {
    private String boundary;
    private static final String LINE_FEED = "\r\n";
    private HttpsURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;
    private boolean m_bMultipart = true;
    private String m_strRequestLog = "", m_strHeader = "";

    /**
     * Initializes a new HTTP POST request with the given content type.
     * A "boundaryStr" placeholder in a multipart content type is replaced
     * by the generated boundary.
     * 
     * @param requestURL
     * @param charset
     * @param strContentType (Content-Type: xxxx/xxx)
     * @throws IOException
     */
	public void Init(String requestURL, String charset, String strContentType) throws IOException {
		Utils.SaveLog(">Init Starts");

		this.charset = charset;
		// Any content type containing "multipart" turns on boundaries; any other type sends the
		// envelope bytes as the raw body.
		m_bMultipart = strContentType.contains("multipart");

		// creates a unique boundary based on time stamp
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);

        // Creates an instance of HttpsURLConnection
		httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true); // indicates POST method
		httpConn.setDoInput(true);

		// replaceAll takes "boundaryStr" as a regex. The boundary holds only '=' and digits, so
		// the replacement has no '$' or '\' to misread.
		if(m_bMultipart) strContentType = strContentType.replaceAll("boundaryStr", boundary);
		httpConn.setRequestProperty("Content-Type", strContentType);
		httpConn.setRequestProperty("SOAPAction", requestURL);
		httpConn.setRequestMethod("POST");

		// Request properties must be read and set before getOutputStream connects. After that,
		// HttpURLConnection throws IllegalStateException for them.
		m_strHeader = httpConn.getRequestProperties().toString();
		Utils.SaveLog(">Init set header");

		// This opens the connection, so every HTTP header must be set above this line.
		outputStream = httpConn.getOutputStream();
		Utils.SaveLog(">Init httpConn getOutputStream");

		// Autoflush covers only println, printf and format, not append. Each method therefore
		// flushes the writer before raw bytes go to outputStream, which keeps text and bytes in
		// order on the shared stream.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

		Utils.SaveLog(">Init succeeded");
	}

    /**
     * Adds a form field to the request
     * 
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        // Form fields are not passed to SaveRequest, so they never appear in GetRequest.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds an envelope to the request
     * @param strXmlEnv  envelope text
     * @param strContentType envelope content type (Content-Type: xxxx/xxx)
     * @param strContentId content id, omitted when empty
     * @throws IOException
     */
     public void addEnvelope(String strXmlEnv, String strContentType, String strContentId) throws IOException {
		Utils.SaveLog(">addEnvelope starts: " + strContentType);
		byte[] byArray = strXmlEnv.getBytes(charset);

        // Without multipart, only the envelope bytes are written: no boundary, part headers or
        // trailing CRLF.
        if(m_bMultipart) {
            writer.append("--" + boundary).append(LINE_FEED);
            SaveRequest("--" + boundary + LINE_FEED);

            writer.append("Content-Type: " + strContentType)
					.append(LINE_FEED);
			SaveRequest("Content-Type: " + strContentType + LINE_FEED);

			// An empty id drops both Content-ID and Content-Transfer-Encoding. A null id throws
			// NullPointerException.
			if (strContentId.length() > 0) {
				writer.append("Content-ID: " + strContentId).append(LINE_FEED);
				writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
				SaveRequest("Content-ID: " + strContentId + LINE_FEED);
				SaveRequest("Content-Transfer-Encoding: binary" + LINE_FEED);

			}

			// The blank line ends the part headers, and the body starts right after it.
			writer.append(LINE_FEED);
			writer.flush();
			SaveRequest(LINE_FEED);
		}

		// The writer was flushed above, so these bytes land after the part headers.
		outputStream.write(byArray);
		outputStream.flush();
		SaveRequest(strXmlEnv);

		// The CRLF puts the next boundary, or the closing one, on its own line.
		if(m_bMultipart) {
			writer.append(LINE_FEED);
			writer.flush();
			SaveRequest(LINE_FEED);
		}

		Utils.SaveLog(">addEnvelope succeeded");
	}

    /**
     * Adds a upload file section to the request
     * @param uploadFile  a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(File uploadFile, String strContentId) throws IOException {
		Utils.SaveLog(">addFilePart starts: " + uploadFile.getPath());
		
		writer.append("--" + boundary).append(LINE_FEED);
		SaveRequest("--" + boundary + LINE_FEED);
		
		writer.append(
				  "Content-Type: application/octet-stream")
		.append(LINE_FEED);
		SaveRequest("Content-Type: application/octet-stream" + LINE_FEED);
		
		if (strContentId.length() > 0) {
			writer.append("Content-ID: " + strContentId).append(LINE_FEED);
			writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
			SaveRequest("Content-ID: " + strContentId + LINE_FEED);
			SaveRequest("Content-Transfer-Encoding: binary" + LINE_FEED);

		}
		
		writer.append(LINE_FEED);
		writer.flush();
		SaveRequest(LINE_FEED);

        // The file is streamed in 4096-byte chunks, and each chunk is also appended to the request
        // log.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                SaveRequest(new String(buffer, 0, bytesRead));
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
         
        writer.append(LINE_FEED);
        writer.flush();
		SaveRequest(LINE_FEED);

		Utils.SaveLog(">addFilePart succeeded");
	}

    /**
     * Adds a header field to the request.
     * 
     * @param name  - name of the header field
     * @param value - value of the header field
     */
    public void addHeaderField(String name, String value) {
        // Init has already connected by now, so this line goes into the body, not into the HTTP
        // headers.
        writer.append(name + ": " + value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     * 
     * @return the response body if the server returned status OK,
     * otherwise the text read from the input or error stream.
     * @throws IOException
     */
	public String finish() throws IOException {
		Utils.SaveLog(">finish() starts");

        String response = "";
         
		writer.flush();

		if(m_bMultipart) {
			// The closing delimiter is "--" + boundary + "--", for example "--===123===--". No
			// CRLF follows it.
			writer.append("--" + boundary + "--");
			SaveRequest("--"+boundary + "--");
		}

        // Closing the writer also closes outputStream and ends the body. No part can be added
        // after this.
        writer.close();
 
        // checks server's status code first
        int status = httpConn.getResponseCode();
		if (status == HttpsURLConnection.HTTP_OK) {

			// reads server's response if "SUCCESS"
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpConn.getInputStream(), charset));
			String line = null;

			while ((line = reader.readLine()) != null) {

				// Lines are joined with no separator here, while the other branch keeps "\r\n"
				// after each line.
				response += line;
			}
			reader.close();
			httpConn.disconnect();

		} else {

			// read error response from server.
			BufferedReader br = null;

			// Codes 1xx–3xx other than 200 are read from the input stream. For 4xx/5xx,
			// getInputStream throws, so the error stream is read instead; it is null when the
			// error has no body.
			if (100 <= status && status <= 399) {
				br = new BufferedReader(new InputStreamReader(
						httpConn.getInputStream(), charset));
			} else {
				InputStream errorStream = httpConn.getErrorStream();
				br = new BufferedReader(new InputStreamReader(errorStream != null
						? errorStream : new ByteArrayInputStream(new byte[0]), charset));
			}

			String line = null;
			StringBuffer theText = new StringBuffer();

			while ((line = br.readLine()) != null) {
				theText.append(line + LINE_FEED);
			}
			response = theText.toString();
			br.close();
			httpConn.disconnect();

		}

		Utils.SaveLog(">finish() succeeded with Status: " + status);
		return response;
	}

	public void SaveRequest(String strSrc) throws IOException {
		// The log grows with every part, file contents included, and nothing here ever clears it.
		m_strRequestLog += strSrc;
	}

	public String GetRequest() throws IOException {
		return m_strRequestLog;
	}

}
