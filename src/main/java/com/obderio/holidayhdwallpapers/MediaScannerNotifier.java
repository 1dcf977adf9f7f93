package com.obderio.holidayhdwallpapers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

// Has the media scanner scan a saved file, so that it shows in the gallery
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection mConnection;
	private String mPath;
	private String mMimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType)
	{
		mPath = path;
		mMimeType = mimeType;
		mConnection = new MediaScannerConnection(context, this);
		mConnection.connect();
	}

	public void onMediaScannerConnected()
	{
		mConnection.scanFile(mPath, mMimeType);
	}

	public void onScanCompleted(String path, Uri uri)
	{
		mConnection.disconnect();
	}
}
