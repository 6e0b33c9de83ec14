package com.nordanix.plugins.gluanalytics;

/**
 * A dummy recorder stream that does nothing when saving records or flushing
 */
public class DummyRecorderStream implements IRecordStream
{
	/**
	 * Discards every record, so flush has nothing to write.
	 */
	@Override
	public void saveRecord(String streamName, String record)
	{
	}
	
	@Override
	public void flush()
	{
	}
}
