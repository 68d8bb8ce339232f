package de.welravo.tt.generator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Brings the date wishes in and the finished schedule out.
 */
public interface ScheduleTransporter
{
	InputStream getInputData() throws IOException;

	/**
	 * The text is in getDesiredFormat().
	 */
	void saveSchedule(String schedule) throws IOException;

	/**
	 * @return the format the schedule is saved in: xml, csv, ben or txt
	 */
	String getDesiredFormat();
}
