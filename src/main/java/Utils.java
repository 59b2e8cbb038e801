/*
 * Provides static helpers for reading, writing and appending text files, logging, checking paths
 * and formatting the current time. SaveLog appends each message to the file named by the shared
 * m_strLogFile, so that field must be set before any logging. Read and write failures print a
 * stack trace and show a Swing message dialog rather than throwing.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class Utils {

	/**
	 * Shared log path read by every SaveLog call.
	 */
	public static String m_strLogFile;

	/**
	 * Returns the file's lines joined with no separator, since readLine drops line endings; "a\nb"
	 * becomes "ab". After a failed read it returns whatever was read before the error, which is
	 * empty if the file could not be opened.
	 */
	public static String ReadTextFile(String strFilePath) {
		StringBuffer contents = new StringBuffer();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(strFilePath), "UTF-8"));
			String text = null;

			while ((text = reader.readLine()) != null) {
				contents.append(text);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Read " + strFilePath + " FileNotFoundException: " + e.getMessage() + ".", "Utils", JOptionPane.INFORMATION_MESSAGE);  
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Read " + strFilePath + " error: " + e.getMessage() + ".", "Utils", JOptionPane.INFORMATION_MESSAGE);
		} finally {  
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "Read " + strFilePath + " close error: " + e.getMessage() + ".", "Utils", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		return contents.toString();
	}

	/**
	 * Replaces the file's contents with strText as UTF-8. An error while opening the file
	 * propagates, while an error during the write shows a dialog and returns false.
	 */
	public static boolean WriteTextFile(String strFilePath, String strText) throws IOException {

		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(strFilePath), Charset.forName("UTF-8").newEncoder() );

		try {
			out.write(strText);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "WriteTextFile " + '"' + strFilePath + '"' + " " + '"' + strText + '"' + " error: " + e.getMessage() + ".", "Utils", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		finally {
			out.close();
		}

		return true;
	}

	/**
	 * Opens, appends strText plus a line separator, and closes on each call. The inner catch
	 * swallows IOException, so write failures still return true; only other exceptions reach the
	 * dialog and return false.
	 */
	public static boolean AppendText(String strFilePath, String strText) throws IOException {

		try {
			try
			{
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(strFilePath, true)));
				out.println(strText);
				out.close();
			}
			catch (IOException e) {}
			return true;

		} catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "AppendText " + '"' + strFilePath + '"' + " " + '"' + strText + '"' + " error: " + e.getMessage() + ".", "Utils", JOptionPane.INFORMATION_MESSAGE);
		}
		return false;
	}

	public static void SaveLog(String strText) throws IOException {
		AppendText(m_strLogFile, strText);
	}

	/**
	 * Returns true only for an existing path that is not a directory.
	 */
	public static boolean PathExists(String strFilePath) throws IOException {
		File f = new File(strFilePath);
		return f.exists() && !f.isDirectory();
	}

	/**
	 * Builds a new formatter on each call.
	 */
	public static String GetCurrentTime() {
		//get current date time with Date()
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 'at' HH:mm:ss z");
		Date date = new Date();
		return formatter.format(date);
	}
}
