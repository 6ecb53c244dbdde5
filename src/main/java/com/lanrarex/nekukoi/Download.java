/*
 * Downloads the image archive from the URL string resource while a progress dialog shows how far
 * it got, then finishes itself. onCreate builds the dialog and starts DownloadTask. Its background
 * step streams the zip into a temporary folder, counting bytes through CountingInputStream for the
 * percentage, and renames the folder to ".nekukoi" only at the end. onPostExecute dismisses the
 * dialog, shows a toast on failure and finishes. deleteDirectory is static, so other code can
 * clear either folder.
 */
package com.lanrarex.nekukoi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches the story image archive (a zip of PNGs) and unpacks it into ".nekukoi" on external
 * storage. The folder appears only once every image is unpacked, so a failed download is tried
 * again before the next story.
 */
public class Download extends Activity {

	/**
	 * Created and shown in onCreate before the task starts, so the task's progress and
	 * post-execute callbacks can always reach it.
	 */
	ProgressDialog progressDialog;

	/**
	 * Takes the archive URL, publishes whole percentages, and returns true only when every entry
	 * is written and the rename succeeds.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... urls) {
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File tempDirectory = new File(SDCardRoot, ".nekukoi_download");
			// Clears anything a failed earlier run left behind, so only this run's files get
			// renamed.
			deleteDirectory(tempDirectory);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				int length = connection.getContentLength();
				// Counts the raw bytes before the zip layer unpacks them, so the percentage is
				// measured against the response's Content-Length.
				CountingInputStream counter = new CountingInputStream(connection.getInputStream(), length);
				ZipInputStream zip = new ZipInputStream(counter);
				tempDirectory.mkdirs();
				byte[] buffer = new byte[8192];
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					// Keeps only the last path segment, so an entry "stills/a/s_x.png" lands as
					// "s_x.png" directly in the folder.
					File file = new File(tempDirectory, new File(entry.getName()).getName());
					OutputStream out = new FileOutputStream(file);
					int read;
					while ((read = zip.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.close();
					// Published once per finished entry, so the bar moves in steps of whole files
					// rather than buffers.
					publishProgress(counter.percent());
				}
				zip.close();
				// The rename is the last step, so the reader-side folder exists only after a
				// complete unpack; a false result reaches onPostExecute and shows the failure
				// toast.
				return tempDirectory.renameTo(new File(SDCardRoot, ".nekukoi"));
			} catch (IOException e) {
				e.printStackTrace();
				deleteDirectory(tempDirectory);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (!result) {
				Toast.makeText(Download.this, R.string.download_failed, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}

	/**
	 * Counts bytes through the three-argument read, which ZipInputStream uses when it pulls from
	 * this stream.
	 */
	private static class CountingInputStream extends java.io.FilterInputStream {

		long count = 0;
		final long length;

		CountingInputStream(InputStream in, long length) {
			super(in);
			this.length = length;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int read = super.read(b, off, len);
			// End of stream returns -1, which must not lower the count.
			if (read > 0) {
				count += read;
			}
			return read;
		}

		int percent() {
			// For example 512000 of 2048000 bytes gives 25; an unknown length (-1) or 0 gives 0.
			return length > 0 ? (int) (count * 100 / length) : 0;
		}
	}

	/**
	 * Deletes the direct children and then the folder itself; a missing folder makes listFiles
	 * return null, which is skipped.
	 */
	static void deleteDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		directory.delete();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.download_progress));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new DownloadTask().execute(getString(R.string.image_archive_url));
	}
}
