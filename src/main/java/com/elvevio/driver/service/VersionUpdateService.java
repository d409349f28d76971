/*
 * Downloads the installer from the URL saved as downloadUrl in the versonUpdate preferences and
 * opens the system installer on it through a FileProvider content Uri. The work runs on its own
 * thread because Android refuses network access on the main thread, and the service stops itself
 * whether or not it succeeded.
 */
package com.elvevio.driver.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本安装包并打开安装界面
 */
public class VersionUpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String downloadUrl = getSharedPreferences("versonUpdate", MODE_PRIVATE).getString("downloadUrl", "");
		new Thread() {
			@Override
			public void run() {
				try {
					File apk = download(downloadUrl);
					// The authority must match a provider declared as the package name plus
					// .fileprovider.
					Uri uri = FileProvider.getUriForFile(VersionUpdateService.this, getPackageName() + ".fileprovider", apk);
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(uri, "application/vnd.android.package-archive");
					// NEW_TASK lets a service start an activity; the read grant lets the installer
					// open the file.
					install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * 下载到应用外部存储的Download目录
	 */
	private File download(String downloadUrl) throws IOException {
		File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		// Named after the URL's last path segment, so .../app.apk becomes app.apk, overwriting any
		// earlier file of that name.
		File apk = new File(dir, Uri.parse(downloadUrl).getLastPathSegment());
		try (InputStream in = new URL(downloadUrl).openStream(); OutputStream out = new FileOutputStream(apk)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		}
		return apk;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
