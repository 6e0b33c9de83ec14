package com.nordanix.plugins.gluanalytics;

/**
 * Where analytics records go: saved first, and sent on flush.
 */
public interface IRecordStream
{
	void saveRecord(String streamName, String record);

	void flush();
}
