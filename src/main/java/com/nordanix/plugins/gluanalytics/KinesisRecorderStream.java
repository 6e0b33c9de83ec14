package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;

import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.File;

/**
 * Records are kept on disk in the app's directory until they are sent; flush sends what is kept, on
 * the given looper.
 */
public class KinesisRecorderStream implements IRecordStream
{
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());

	private final String mName;
	private final Handler mHandler;
	private final KinesisRecorder mRecorder;

	private KinesisRecorderStream(String name, Looper looper, KinesisRecorder recorder)
	{
		mName = name;
		mHandler = new Handler(looper);
		mRecorder = recorder;
	}

	public static IRecordStream create(Context context, String name, Looper looper, AwsProperties awsProperties, String directory)
	{
		File dir = new File(context.getFilesDir(), directory);
		return new KinesisRecorderStream(name, looper, new KinesisRecorder(dir, Regions.fromName(awsProperties.region)));
	}

	@Override
	public void saveRecord(String streamName, String record)
	{
		mRecorder.saveRecord(record, streamName);
	}

	@Override
	public void flush()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mRecorder.submitAllRecords();
				}
				catch (AmazonClientException e)
				{
					// The records stay on disk and go with the next flush.
					YLoggers.warn(mLog, e, "KINESIS.SUBMIT", "stream", mName);
				}
			}
		});
	}
}
