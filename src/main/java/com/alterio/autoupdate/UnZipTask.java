/*
 * Extracts a zip archive into a folder on a background thread, reporting progress and statistics
 * events. start sends the start event and runs doing, which calls upZipFile. upZipFile totals the
 * entry sizes, checks free space, writes each entry, deletes the archive and its config file,
 * saves the resource version and fires completedCallBack. Any exception ends in doing's catch,
 * which closes the shared zfile, is and os fields, sends the failure event and calls
 * errorCallBack. retry clears the counters and starts again.
 */
package com.alterio.autoupdate;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.alterio.common.inface.SDKManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UnZipTask extends Task {
	int BUFF_SIZE = 1024;
	private ZipFile zfile;
	private InputStream is;
	private OutputStream os;
	/**
	 * Checked before each entry; when false, extraction closes the zip and returns without the
	 * completion callback.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(true); 
	private File zipFile;
	private String folderPath;
	/**
	 * fileSize is the total uncompressed size of file entries and unzipSize the bytes written so
	 * far; update turns their ratio into progress.
	 */
	private long fileSize;
	private long unzipSize;

	public UnZipTask(int taskId, File zipFile, String folderPath) {
		super(taskId);
		this.taskType = 2;

		this.zipFile = zipFile;
		this.folderPath = folderPath;
		
	}
	
	@Override
	public void completedCallBack() {
		// 发送解压完成统计
		super.completedCallBack();
		Message eventMsg = new Message();
		eventMsg.what = 202;
		Bundle data = new Bundle();
		data.putString("event_name", EventCountEnum.JYWC);
		data.putString("event_value", "解压完成");
		eventMsg.setData(data);
		SDKManager.sendMessage(eventMsg);

	}
	
	@Override
	public void start() {
		// 发送统计
		System.out.println("UnZipTask 任务" + taskId + " 开始.....");
		super.start();

		Message eventMsg = new Message();
		eventMsg.what = 202;
		Bundle data = new Bundle();
		data.putString("event_name", EventCountEnum.JYKS);
		data.putString("event_value", "开始解压统计");
		eventMsg.setData(data);
		SDKManager.sendMessage(eventMsg);

		// Each start, including one from retry, launches a new thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doing();
			}
		});
		thread.start();
	}

	@Override
	public void doing() {
		try {
			upZipFile(zipFile, folderPath);
		} catch (Exception e) {
			e.printStackTrace();
			// Closes the zip and the entry's streams that a failed read or write left open.
			try {
				if (zfile != null) zfile.close();
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
			// 发送解压失败统计
			Message eventMsg = new Message();
			eventMsg.what = 202;
			Bundle data = new Bundle();
			data.putString("event_name", EventCountEnum.JYSB);
			data.putString("event_value", "解压失败");
			eventMsg.setData(data);
			SDKManager.sendMessage(eventMsg);
			
			// The error text comes from a string resource before errorCallBack reports the failure
			// code.
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_failed"));
			errorCallBack(10000021);
		}
	}

	@Override
	public void retry() {
		super.retry();
		// Counters are cleared before start so progress restarts at zero rather than at the failed
		// run's value.
		fileSize = 0;
		unzipSize = 0;
		
		setCurrentProcess(0);
		setCurrentTotalProcess(0);
		
		start();
	}
	
	@Override
	public void update() {
		// Guards the division when the archive holds no file bytes.
		if (fileSize > 0) {
			// E.g. unzipSize 250 of fileSize 1000 gives 25; with a total of 40 the overall share
			// is 25/100*40 = 10.
			setCurrentProcess((int) (((double) unzipSize / fileSize) * 100D));
			setCurrentTotalProcess((int) (getCurrentProcess() / 100F  * getTotalProcess()));
			mHandler.sendEmptyMessage(10000024);
		}
	}
	
	public int upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			desDir.mkdirs();
		}
		zfile = new ZipFile(zipFile);
		Enumeration<?> zList = zfile.entries();
		byte[] buf = new byte[BUFF_SIZE];
		long length = 0L;
		while (zList.hasMoreElements()) {
			ZipEntry ze = (ZipEntry) zList.nextElement();
			if (!ze.isDirectory()) {
				length += ze.getSize();
			}
		}
		Log.i("Unity", "==UnZipTask==计算结束:   "+length);
		Log.i("Unity", "==手机可用空间："+AutoUpdate.getCurrentAvailableMemorySize());
		// 如果可用存储空间小于ZIP包的2.5倍
		fileSize = length;
		// E.g. a 100 MB archive needs 250 MB free; the message shows the need in whole MB by
		// integer division.
		long needMemorySize = (long) (zipFile.length() * 2.5);
		Log.d("DDLLog","UnZipTask 任务 upZipFile"+taskId+"==filesize :"+ fileSize + "===ziplength" + zipFile.length() + " =needMemorySize:" + needMemorySize + "===available" + AutoUpdate.getCurrentAvailableMemorySize());
		if (needMemorySize > AutoUpdate.getCurrentAvailableMemorySize()) {
			errorText = AutoUpdate.activity.getString(ResourceUtil.getStringId(AutoUpdate.activity, "ddl_extract_sd_failed"),String.valueOf(needMemorySize / (1024 * 1024)));
			// This path returns normally, so doing's catch does not send a second failure event.
			zfile.close();
			errorCallBack(10000021);
			
			Message eventMsg = new Message();//发送解压出错
			eventMsg.what = 202;
			Bundle data = new Bundle();
			data.putString("event_name", EventCountEnum.JYSBKJBZ);
			data.putString("event_value", "解压失败空间不足");
			eventMsg.setData(data);
			SDKManager.sendMessage(eventMsg);
		} else {
			// 开始解压
			zList = zfile.entries();

			// With no file bytes nothing is extracted, yet the archive is still deleted and
			// completion still fires.
			if (length > 0) {
				long nCount = 0;
				// Progress is pushed about every 1% of bytes, e.g. 1,000,000 bytes gives a step of
				// 10,000; under 100 bytes the step is 0, so every read updates.
				long nPerCount = length / 100;
				long nPerNoticeCount = 0;
				while (zList.hasMoreElements()) {
					if(!isRunning.get()){  
						zfile.close();
						return 0;
				    }
					ZipEntry ze = (ZipEntry) zList.nextElement();
					if (ze.isDirectory()) {
						String dirstr = new File(folderPath, ze.getName()).getPath();
						// Only directory names are re-decoded from ISO-8859-1 bytes as GB2312;
						// file names go through getRealFileName.
						dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
						// 创建好要解压的目录的文件路径
						File f = new File(dirstr);
						checkInsideDir(desDir, f);
						// 判断编码后对应的目录存不存在，不存在就创建一个根据编码后的文件名
						if (!f.exists()) {
							f.mkdir();
						}
						continue;
					}
					// An entry resolving outside desDir throws IOException, which ends in doing's
					// catch.
					checkInsideDir(desDir, new File(folderPath, ze.getName()));
					os = new BufferedOutputStream(new FileOutputStream(AutoUpdate.getRealFileName(folderPath, ze.getName())));

					// 取得输入流进行读写操作
					is = new BufferedInputStream(zfile.getInputStream(ze));
					int numread;
					while ((numread = is.read(buf, 0, BUFF_SIZE)) != -1) {
						os.write(buf, 0, numread);
						nCount +=numread;
						if ( nCount - nPerNoticeCount >= nPerCount) {
							nPerNoticeCount = nCount;
							unzipSize = nCount;
							update();
						} else if (nCount >= length) {
							nCount = length;
							unzipSize = nCount;
							update();
						}
					}
					// If a read or write throws, these stay open in the fields for doing's catch
					// to close.
					is.close();
					os.close();
				}
			}

			zfile.close();
			
			// 解压完成,删除ZIP包
			if(zipFile!=null&&zipFile.exists()){
				// The config file sits beside the archive and is named after it with "_config"
				// appended.
				String configName = zipFile.getName()+"_config";
				File configFile = new File(zipFile.getParent()+File.separator+configName);
				if(configFile.exists()){
					configFile.delete();
				}
				zipFile.delete();
				int version = AutoUpdate.getResAllVersion();
				   Log.d("DDLLog","UnZipTask 任务 upZipFile version： " + version);  
				// A version of -1 keeps the current curresver, which is still saved.
				if(version != -1){
					AutoUpdate.config.curresver = version;
				}
				Log.d("DDLLog","UnZipTask 任务 upZipFile AutoUpdate.config.curresver： "+AutoUpdate.config.curresver); 
				AutoUpdate.SaveLocalVer();
			}
			
			completedCallBack();
		}
		return 0;
	}

	/**
	 * Canonical paths resolve ".." and links; an entry "../x" under base /data/res becomes /data/x
	 * and throws, and the added separator stops /data/resX from matching.
	 */
	private static void checkInsideDir(File dir, File target) throws IOException {
		String base = dir.getCanonicalPath();
		String path = target.getCanonicalPath();
		if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
			throw new IOException("Zip entry is outside of the target dir: " + target.getPath());
		}
	}
}
