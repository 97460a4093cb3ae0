/*
 * Downloads one URL to a local file on a background thread, streaming 1024-byte chunks into the
 * file. Progress goes two ways: a percentage to an optional ProgressDialog through publishProgress
 * and onProgressUpdate, and raw byte counts to an optional DownloadListener. Completion or an
 * error string also goes to the listener, called from the worker thread rather than the UI thread.
 * Callers pass three strings to execute, in order: URL, file name, directory. abort() tells the
 * listener first and then cancels, and the read loop checks cancellation so no completion call
 * follows.
 */
package com.syvonix.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFile extends AsyncTask<String, Integer, String> {
	private HttpURLConnection urlConnection;
	private ProgressDialog mProgress;
	
	private DownloadListener listener;
	
	public DownloadFile(ProgressDialog mProgress, DownloadListener listener) {
		this.mProgress = mProgress;
		this.listener = listener;
	}
	
	public DownloadFile(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... data) {
		int downloadedSize = 0;
		int totalSize = 0;
		
		String fileName;
		String filePath;
		FileOutputStream fileOutput = null;
		
		try {
			String downloadURL = data[0];
			fileName = data[1];
			filePath = data[2];

			URL url = new URL(downloadURL);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);

			urlConnection.connect();

			File file = new File(filePath, fileName);
			fileOutput = new FileOutputStream(file);

			InputStream inputStream = urlConnection.getInputStream();
			// getContentLength() returns -1 when the server sends no length, and that value is
			// then what listeners receive as totalSize.
			totalSize = urlConnection.getContentLength();

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// An aborted download stops reading and reports no completion.
			while (!isCancelled() && (bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				
				downloadedSize += bufferLength;
				
				if( mProgress != null ) {
					// For example, 512 of 2048 bytes gives 0.25 * 100 = 25, cast down to an int
					// percentage.
					publishProgress((int) (((double)downloadedSize / (double)totalSize) * 100));
				}
				
				if(listener != null) {
					listener.onDownloading(downloadedSize, totalSize);
				}
			}
			// Closed before the completion callback so the file is fully written when the listener
			// is told; the close in finally then has no further effect.
			fileOutput.close();
			
			if(listener != null && !isCancelled()) {
				listener.onDownloadComplete(fileName);
			}
		} catch (MalformedURLException e) {
			System.out.println("DownloadFile - doInBackground " + e.toString());
			
			if( listener != null ) {
				listener.onDownloadError(e.toString());
			}
		} catch (IOException e) {
			System.out.println("DownloadFile - doInBackground " + e.toString());

			if( listener != null ) {
				listener.onDownloadError(e.toString());
			}
		} finally {
			// Runs on success, error and cancellation alike, so the output stream and the
			// connection are released on every path.
			try {
				if (fileOutput != null) fileOutput.close();
			} catch (IOException e) {
			}
			if (urlConnection != null) urlConnection.disconnect();
		}
		// The result is always null; outcomes reach callers only through the listener.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... prog) {
		// Runs on the UI thread, and is reached only when mProgress is set, because
		// publishProgress is called only in that case.
		mProgress.setMessage(prog[0] + "%");
		mProgress.setProgress(prog[0]);
	}
	
	public void abort() {
		// Needs a non-null listener; cancel(true) also interrupts the worker thread, which ends
		// the read loop.
		listener.onDownloadError("Download was not complete. Cancel by user");
		cancel(true);
	}
	
	public static interface DownloadListener {
		public void onDownloading(int downloadedSize, int totalSize);
		public void onDownloadComplete(String zipFileName);
		public void onDownloadError(String msg);
	}
	
	public interface OnDownloadListener {
		public void onDownloadComplete(boolean isSuccess, String filePath, long totalSize, String downloadFileName);
		
		public void onUnzipComplete(String fileDirPath);
		public void onUnzipError(String msg);
		public void onUnziping(int progress, int total);
	}
}
