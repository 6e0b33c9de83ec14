/*
 * Stand-in for the AWS Kinesis recorder (not served here; the Kinesis service can't be reached).
 * Records are kept in the recorder's folder, one line each ("stream<TAB>record"), and submitting
 * moves them all to the folder's submitted record.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class KinesisRecorder
{
	private final File pending;
	private final File submitted;

	public KinesisRecorder(File directory, Regions region)
	{
		directory.mkdirs();
		pending = new File(directory, "pending_records");
		submitted = new File(directory, "submitted_records");
	}

	public synchronized void saveRecord(String data, String streamName)
	{
		append(pending, (streamName + "\t" + data.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public synchronized void submitAllRecords()
	{
		if (!pending.exists())
			return;
		try
		{
			append(submitted, Files.readAllBytes(pending.toPath()));
		}
		catch (IOException e)
		{
			throw new AmazonClientException("Failed to read the saved records", e);
		}
		pending.delete();
	}

	private static void append(File file, byte[] bytes)
	{
		try (OutputStream out = new FileOutputStream(file, true))
		{
			out.write(bytes);
		}
		catch (IOException e)
		{
			throw new AmazonClientException("Failed to keep the records in " + file, e);
		}
	}
}
