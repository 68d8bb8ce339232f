/*
 * Fetches input data from a source URL and posts the finished schedule to a destination URL over
 * HTTP, adding the session ID as a query parameter to each request. Each transfer makes up to two
 * attempts and calls authenticate between them after a 401 response. Errors are shown to the user
 * in dialogs on the parent component.
 */
package de.welravo.tt.generator.gui;

import de.welravo.tt.generator.ScheduleTransporter;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

class HTTPScheduleTransporter implements ScheduleTransporter {
	private final URL m_sourceURL, m_destinationURL;
	private String m_sessionID;
	private final String m_format;
	private final Component m_parent;
	
	
	public HTTPScheduleTransporter(URI sourceURI, URI destinationURI, String sessionID, String userName, String format, Component parent) throws MalformedURLException{
		m_sourceURL = sourceURI.toURL();
		m_destinationURL = destinationURI.toURL();
		m_sessionID = sessionID;
		m_format = format;
		m_parent = parent;
	}
	
	@Override
	public InputStream getInputData() throws IOException {
		try{
			// There are two passes: the first request, and one more after a 401 has led to
			// authenticate. Any other status that is not OK throws at once and leaves the loop.
			for(int i=0; i<2; i++){
				URL url;
				if(m_sourceURL.getQuery() != null)
					url = new URL(m_sourceURL.toExternalForm() + "&sessionID=" + m_sessionID);
				else
					url = new URL(m_sourceURL.toExternalForm() + "?sessionID=" + m_sessionID);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				if(con.getResponseCode() == HttpURLConnection.HTTP_OK)
					return con.getInputStream();
				else if(con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
					authenticate();
				else throw new IOException("HTTP Fehler: "+ con.getResponseCode()+" "+con.getResponseMessage());
			}
		}catch(MalformedURLException ex){
			// After the dialog, control reaches the generic IOException below, so every failure
			// ends in that exception for the caller. Two 401 responses in a row also end there.
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage(), "Ein-/Ausgabefehler", JOptionPane.ERROR_MESSAGE);
		}
		throw new IOException("Konnte Eingabedatei nicht lesen");
	}

	@Override
	public void saveSchedule(String schedule) throws IOException {
		try{
			for(int i=0; i<2; i++){
				URL url;
				if(m_destinationURL.getQuery() != null)
					url = new URL(m_destinationURL.toExternalForm() + "&sessionID=" + m_sessionID);
				else
					url = new URL(m_destinationURL.toExternalForm() + "?sessionID=" + m_sessionID);
				
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				// The body is a single form field named plan holding the URL-encoded UTF-8
				// schedule; a schedule of "a b" is sent as plan=a+b.
				out.write(("plan="+URLEncoder.encode(schedule, "UTF-8")).getBytes());
				out.close();
				
				// The server's reply is read in full and echoed to standard output before the
				// status code is checked.
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line;
				while((line = in.readLine()) != null)
					System.out.println(line);
				in.close();

				if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
					con.disconnect();
					JOptionPane.showMessageDialog(m_parent, "Spielplan erfolgreich übertragen", "Übertragung beendet", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				else if(con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
					authenticate();
				else throw new IOException("HTTP Fehler: "+ con.getResponseCode()+" "+con.getResponseMessage());
			}
		}catch(MalformedURLException ex){
			// Unlike getInputData, failures end here after the dialog, so the caller sees no
			// exception. The same holds when both attempts get a 401.
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(m_parent, ex.getLocalizedMessage(), "Ein-/Ausgabefehler", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void authenticate() {
	}

	@Override
	public String getDesiredFormat() {
		return m_format;
	}

}
