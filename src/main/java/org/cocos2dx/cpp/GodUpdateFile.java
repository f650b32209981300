/*
 * Background task that, on first run, extracts the armeabi-v7a libcocos2dcpp.so from the APK zip
 * into the app's files directory, then hands control back to the splash activity. The constructor
 * shows a non-cancelable spinner only when that file is missing. doInBackground repeats the
 * existence check before extracting. onPostExecute dismisses the spinner and calls PreLaunchApp.
 */
package org.cocos2dx.cpp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GodUpdateFile extends AsyncTask<File, Integer, Integer> {
	// declare constant
	private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte
	// declare reference variable
	private final GameSplashActivity splashActivity;
	// declare normal variable
	private ProgressDialog progress;

	GodUpdateFile(final GameSplashActivity activity) 
	{
		splashActivity = activity;
		
		String soPath = splashActivity.getFilesDir().getAbsolutePath();
        String localSo = soPath + File.separator + "libcocos2dcpp.so";
        File dstFile = new File(localSo);
        if(!dstFile.exists())
        {
            Log.w("GOD","GodUpdateFile-->need copy so>>>>>>>>>>>>>>>>");

    		// Only created here, so progress stays null when the library already exists, which is
    		// why onPostExecute checks it before dismissing.
    		progress = new ProgressDialog(splashActivity);
    		progress.setMessage("稍等，拷贝游戏核心文件中...");
    		progress.setIndeterminate(true);
    		progress.setCancelable(false);
            progress.show();
        }
        else
        {
            Log.w("GOD","GodUpdateFile-->exists so>>>>>>>>>>>>>>>>");
        }
	}

	@Override
	protected final Integer doInBackground(final File... params) 
	{
		final String soPath = splashActivity.getFilesDir().getAbsolutePath();
		final String localSo = soPath + File.separator + "libcocos2dcpp.so";
		final String zipPath = params[0].toString();
		File dstFile = new File(localSo);
		
        // Once the file exists no copy runs, so later starts go straight on to PreLaunchApp.
        if(!dstFile.exists())
        {
    		UnZipSoToDst(zipPath, localSo);
        }

		return 0;
	}

	@Override
	protected final void onProgressUpdate(Integer... values) {	}

	@Override
	protected final void onPostExecute(Integer result)
	{
        Log.w("GOD","onPostExecute-->PreLaunchApp>>>>>>>>>>>>>>>>");

        if (progress != null)
        {
            progress.dismiss();
        }
        
        // Runs on the UI thread even when extraction failed, because UnZipSoToDst only prints
        // exceptions and deletes what it wrote.
        splashActivity.PreLaunchApp();
	}	
	
	private void UnZipSoToDst(String zipName, String outName)
	{
		byte[] data = new byte[BUFF_SIZE];
		try(FileInputStream rfs= new FileInputStream(zipName);
			ZipInputStream zs = new ZipInputStream(rfs)){
			ZipEntry z = zs.getNextEntry();
			while (z != null) 
			{
				String tempName = z.getName();
				// Matches any entry whose path contains this text, such as the APK's own
				// lib/armeabi-v7a/libcocos2dcpp.so. Only the first match is copied, then the loop
				// breaks.
				if (tempName.indexOf("lib/armeabi-v7a/libcocos2dcpp.so") != -1)
				{
					File wfile = new File(outName);
					File parent = new File(wfile.getParent());
					parent.mkdirs();
					
					try(FileOutputStream wfs = new FileOutputStream(wfile)){
						int len = 0;
						// read on a ZipInputStream returns bytes of the current entry only and -1
						// at its end, so this copies exactly that one file, in chunks of at most
						// BUFF_SIZE.
						while((len = zs.read(data)) > 0) 
						{
							wfs.write(data, 0, len);
						}
					}
					
					break;
				}
				z = zs.getNextEntry();
			}
			zs.closeEntry();
		}
		catch(Exception ex)
		{
			// A partial library would be taken as whole on the next start.
			new File(outName).delete();
			ex.printStackTrace();
		}
	}
}
