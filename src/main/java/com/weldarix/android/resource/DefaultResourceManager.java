/*
 * Downloads remote files into a directory named by the bundle identifier, keeps a url-to-file
 * registry that can be saved to and reloaded from a JSON file, and expires entries older than ttl.
 * loadUrl answers from the registry when it can; otherwise a ResourceJob runs up to maxAttempts
 * ResourceJobAttempts. Each attempt downloads on an executor thread while a delayed timeout is
 * posted to the handler. Results, progress and timeouts are posted back to the handler's thread,
 * so the attempt flags and the job's done flag change only there. The first of success, failure or
 * timeout settles an attempt; a failure either reuses a file another job registered for the same
 * url or starts the next attempt, and the job hands its path, or null, to the callback.
 */
package com.weldarix.android.resource;

import android.os.Handler;
import android.util.Log;

import com.weldarix.android.utils.SystemUtils;
import com.weldarix.android.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * default ResourceManager implementation:
 * 
 * the resource info can be persisted across app restart, 
 * so that the resources do not have to be repeatedly loaded in a new app session.
 * 
 * A job to download a resource may make multiple attempts if one attempt failed or timed out
 *
 */
public class DefaultResourceManager extends ResourceManager {
	
	private static final String TAG = "ResourceManager";
	
	private File dir;
	private String ext;
	/**
	 * Each constructor replaces this value, since both of them end in the four-argument one.
	 */
	private long ttl = -1702967296L;
	private boolean persist = true;


	/**
	 * Set true only at the end of the constructor and false by shutdown; jobs and attempts check
	 * it before delivering anything.
	 */
	private boolean running = false;
	
	/**
	 * Shared by all attempts so that each temporary filename is unique, even when two attempts
	 * start in the same millisecond.
	 */
	private AtomicInteger counter = new AtomicInteger(0);
	
	private Handler handler;
	
	private Executor executor;

	/**
	 * Keys are urls; each value holds a filename relative to dir and its registration time.
	 */
	private Map<String, ResourceInfo> resources = new HashMap<String, ResourceInfo>();

	private static final String RESOURCE_FILE = "engage_resources.json";
	
	/**
	 * One request for one url: holds the callback and the attempt count, and chains
	 * ResourceJobAttempts until one succeeds, another job registers a file for the url, or
	 * maxAttempts is reached.
	 */
	protected class ResourceJob {
		String url; 
		boolean directory;
		ResourceCallback callback;
		int maxAttempts;
		long timeOut;
		int lastAttempt;
		String filename;
		/**
		 * Set by onJobDone; once true, later progress and failures from attempts are dropped, so
		 * the callback hears of the result only once.
		 */
		boolean done;
		
		ResourceJob(String url, boolean directory,
				ResourceCallback callback, int maxAttempts,
				long timeOut) {
			this.url = url;
			this.directory = directory;
			this.callback = callback;
			this.maxAttempts = maxAttempts;
			this.timeOut = timeOut;
			lastAttempt = 0;
			done = false;
			
		}
		
		public String toString() {
			return "ResourceJob [url=" + url + ", directory = " + directory + ", ext=" + ext + ", maxAttempts=" + maxAttempts + ", timeOut=" + timeOut + ", lastAttempt=" + lastAttempt + ", filename=" + filename + ", done=" + done +  "]";
		}
		
		void start() {
			Log.d(TAG, "ResourceJob start, job = " + this);
			tryToMakeAnotherAttempt();
		}
		
		void tryToMakeAnotherAttempt() {
			Log.d(TAG, "tryToMakeAnotherAttempt, job = " + this);
			// With maxAttempts 0, no download starts and the callback receives a null path at
			// once.
			if (lastAttempt == maxAttempts) {
				onMaxAttemptsReached();
			} else {
				// each further attempt gets 2 more seconds
				long timeOutForThisAttempt = timeOut + lastAttempt * 2000;
				// lastAttempt is read before it is incremented, so with timeOut 5000 attempts 1, 2
				// and 3 wait 5000, 7000 and 9000 ms; the attempt number passed in counts from 1.
				ResourceJobAttempt attempt = new ResourceJobAttempt(++lastAttempt,
						timeOutForThisAttempt);
				attempt.start();
			}
		}
		
		void onJobDone() {
			done = true;
			Log.d(TAG, "onJobDone, job = " + this);
			if (callback != null) {
				// filename is null when every attempt failed, so the callback then gets a null
				// path; otherwise the name is resolved against dir to an absolute path.
				if (filename != null) {
					File file = new File(dir, filename);
					callback.onResourceReady(url, file.getAbsolutePath());
				} else {
					callback.onResourceReady(url, null);
				}
			}
		}
		
		/**
		 * Another job for the same url may have registered a file since this one began; an expired
		 * entry counts as none, because getResourceInfo evicts it.
		 */
		boolean tryGetLocalFileFromOthers() {
			ResourceInfo ri = getResourceInfo(url);
			if (ri != null) {
				filename = ri.localFile;
			}
			Log.d(TAG, "tryGetLocalFileFromOthers, result = " + filename + ", job = " + this);
			return filename != null;
		}
		
		void onMaxAttemptsReached() {
			Log.d(TAG, "onMaxAttemptsReached, will call onJobDone(), job = " + this);
			onJobDone();
		}
		
		
		void onAttemptFailed(ResourceJobAttempt attempt) {
			// After shutdown, or once the job has reported, a failure is ignored and no new
			// attempt starts.
			if (running && !done) {
				if (tryGetLocalFileFromOthers()) {
					Log.d(TAG, "onAttemptFailed, while we can get filename from others, will call onJobDone(), attempt = " + attempt);
					onJobDone();
				} else {
					Log.d(TAG, "onAttemptFailed, will try make another attempt, attempt = " + attempt);
					tryToMakeAnotherAttempt();
				}
			} else {
				Log.d(TAG, "onAttemptFailed, onJobDone() already called, attempt = " + attempt);
			}
		}
		
		void onAttemptProgress(ResourceJobAttempt attempt, int downloaded, int totalSize) {
			if (running && !done) {
				if (callback != null) {
					callback.onResourceProgress(url, downloaded, totalSize);
				}
			}
		}
		
		void onAttemptSucceeded(ResourceJobAttempt attempt) {
			// The file is registered even if the job already reported, so a finished download
			// still reaches the registry; setLocalFile returns the existing file when the url was
			// already registered.
			if (running) {
				filename = setLocalFile(url, attempt.filename);
				if (!done) {
					Log.d(TAG, "onAttemptSucceeded, will call onJobDone(), attempt = " + attempt);
					onJobDone();
				} else {
					Log.d(TAG, "onAttemptSucceeded, onJobDone() already called, attempt = " + attempt);
				}
			}
		}
		
		/**
		 * One download try: run executes on an executor thread, and every other method runs on the
		 * handler's thread through posted Runnables. The failed and succeeded flags let the first
		 * outcome win, so a timeout after success, or a success after a timeout, is logged and
		 * dropped.
		 */
		protected class ResourceJobAttempt implements Runnable {
			
			int attempt;
			String filename;
			File localFile;
			String filePath;
			long timeOut;
			boolean failed;
			boolean timeOuted;
			boolean succeeded;

			ResourceJobAttempt(int attempt, long timeOut) {
				this.attempt = attempt;
				this.timeOut = timeOut;
			}
			
			public String toString() {
				return "ResourceJobAttempt [attempt=" + attempt
						+ ", ext=" + ext + ", filename=" + filename + ", filePath=" + filePath + ", timeOut=" + timeOut
						+ ", failed=" + failed + ", timeOuted=" + timeOuted + ", succeeded=" + succeeded + ", job=" + ResourceJob.this + "]";
			}
			
			@Override
			public void run() {
				Log.d(TAG, "start running in Non-UI thread, attempt = " + this);
				boolean ok = false;
				try {
					URL downloadingUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) downloadingUrl.openConnection();
					connection.connect();
					
					// getContentLength gives -1 when the server sends no length.
					int totalSize = connection.getContentLength();
					int downloaded = 0;
					int lastReportedSize = 0;
					int reportBlock;
					// Progress is posted about every hundredth of the body: 250000 bytes gives a
					// block of 2500. An unknown length uses 2048-byte blocks, and a body under 100
					// bytes gives a block of 0, so every read reports.
					if (totalSize > 0) {
						reportBlock = totalSize / 100;
					} else {
						reportBlock = 2048;
					}

					InputStream in = connection.getInputStream();
					FileOutputStream fos = new FileOutputStream(localFile);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						fos.write(buf, 0, len);
						downloaded += len;
						if (downloaded - lastReportedSize >= reportBlock) {
							lastReportedSize = downloaded;
							reportProgress(downloaded, totalSize);
						}
					}
					fos.close();
					in.close();
					connection.disconnect();

					// Posts the final count even when the last bytes did not fill a whole block.
					reportProgress(downloaded, totalSize);

					ok = true;
					
					Log.d(TAG, "finish running in Non-UI thread, attempt = " + this);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "Exception running in Non-UI thread, attempt = " + this, e);
				}
				// For a directory the body was written to the .zip file, which is then unpacked
				// into filePath; an unzip error turns the attempt into a failure.
				if (directory) {
					try {
						ZipUtils.unzipTo(localFile.getAbsolutePath(), filePath);
					} catch (IOException e) {
						ok = false;
					}
				}
				
				// Read once into a local because shutdown may set the field to null on another
				// thread; with no handler, the outcome is never delivered.
				Handler myhandler = handler;
				if (myhandler != null) {
					if (ok) {
						myhandler.post(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "Succeeded, back to UI thread, attempt = " + this);
								onSucceeded();
							}
						});
					} else {
						myhandler.post(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "Failed, back to UI thread, attempt = " + this);
								onFailed();
							}
						});
					}
				}
			}
			
			void reportProgress(final int downloaded, final int totalSize) {
				// Read once, as in run(): after shutdown no progress is posted.
				Handler myhandler = handler;
				if (myhandler == null) {
					return;
				}
				myhandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Progress, back to UI thread, attempt = " + this);
						onProgress(downloaded, totalSize);
					}
				});
			}

			
			void start() {
				long now = new Date().getTime();
				// A name is the counter, an underscore, the current millis, then ext: counter 3
				// with ext ".png" gives 3_<millis>.png.
				filename = counter.incrementAndGet() + "_" + now + ext;
				localFile = new File(dir, filename);
				filePath = localFile.getAbsolutePath();
				// A directory download goes to filePath plus .zip and is unpacked into filePath,
				// so filename, which the registry stores, names the unpacked directory.
				if (directory) {
					localFile = new File(filePath + ".zip");
				}
				
				Log.d(TAG, "start attempt " + this);
				Runnable timeOutRunnable = new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "Timeout for attempt " + this);
						onTimeout();
					}
				};
				// The timeout is posted before the download starts and is never removed; when it
				// fires after the attempt has settled, onTimeout ignores it.
				handler.postDelayed(timeOutRunnable, timeOut);
				
				executor.execute(this);
			}

			void onProgress(int downloaded, int totalSize) {
				if (succeeded) {
					Log.d(TAG, "onSucceeded, already succeeded, attempt = " + this);
				} else if (failed) {
					Log.w(TAG, "onSucceeded, but already failed, attempt = " + this);
				} else {
					Log.d(TAG, "onProgress, downloaded = " + downloaded + ", totalSize = " + totalSize + ", attempt = " + this);
					onAttemptProgress(this, downloaded, totalSize);
				}
			}
			
			void onSucceeded() {
				if (succeeded) {
					Log.d(TAG, "onSucceeded, already succeeded, attempt = " + this);
				} else if (failed) {
					Log.w(TAG, "onSucceeded, but already failed, attempt = " + this);
				} else {
					Log.d(TAG, "onSucceeded, attempt = " + this);
					succeeded = true;
					onAttemptSucceeded(this);
				}
			}
			
			/**
			 * A timeout marks the attempt failed even while run is still downloading; the
			 * attempt's later result is then dropped by onSucceeded or onFailed.
			 */
			void onTimeout() {
				if (failed || succeeded) {
					Log.d(TAG, "onTimeout, but already succeeded or failed, attempt = " + this);
				} else {
					Log.d(TAG, "onTimeout, attempt = " + this);
					failed = true;
					onAttemptFailed(this);
				}
			}
			
			void onFailed() {
				if (failed) {
					Log.d(TAG, "onSucceeded, already failed, attempt = " + this);
				} else if (failed) {
					Log.w(TAG, "onFailed, but already succeeded, attempt = " + this);
				} else {
					Log.d(TAG, "onFailed, attempt = " + this);
					failed = true;
					onAttemptFailed(this);
				}
			}
		}
	}
	
	public DefaultResourceManager(String bundleIdentifier, String ext) {
		this(bundleIdentifier, ext, 0, true);
	}
	
	/**
	 * @param ttl in milliseconds
	 */
	public DefaultResourceManager(String bundleIdentifier, String ext, long ttl, boolean persist) {
		// Files go under bundleIdentifier inside SystemUtils.getContextDirectory(); a null ext
		// becomes empty, so temporary names then carry no suffix.
		File parent = SystemUtils.getContextDirectory();
		dir = new File(parent, bundleIdentifier);
		this.ext = ext == null ? "" : ext;
		this.ttl = ttl;
		this.persist = persist;
		// Handler() binds to the constructing thread's Looper, so the manager must be built on a
		// thread that has one; every attempt outcome is delivered on that thread.
		handler = new Handler();
		// A cached pool runs each download on a new or reused thread, with no upper bound on
		// threads.
		executor = Executors.newCachedThreadPool();
		SystemUtils.makeDirectory(dir);
		// The registry is loaded only when persistence is on; otherwise each instance starts
		// empty.
		if (this.persist) {
			loadResources();
		}
		running = true;
	}
	
	/**
	 * Stops new jobs and makes pending attempts drop their results; timeouts already posted still
	 * run but find running false and do nothing.
	 */
	public void shutdown() {
		running = false;
		handler = null;
		executor = null;
	}

	@Override
	public void loadUrl(String itemUrl, ResourceCallback callback, long timeOut, int maxAttempts) {
		loadUrl(itemUrl, false, callback, timeOut, maxAttempts);
	}
	
	@Override
	public void loadUrl(String itemUrl, boolean directory, ResourceCallback callback, long timeOut, int maxAttempts) {
		// A null or empty url throws IllegalStateException even after shutdown.
		if (itemUrl == null || itemUrl.isEmpty()) {
			throw new IllegalStateException("Url is null.");
		}
		// When not running, the call returns without ever calling back.
		if (running) {
			// When an unexpired file is already cached, no job starts and the callback gets its
			// path at once.
			String filePath = getResource(itemUrl);
			if (filePath != null) {
				Log.d(TAG, "we've already downloaded " + itemUrl + ", filePath = " + filePath);
				if (callback != null) {
					callback.onResourceReady(itemUrl, filePath);
				}
			} else {
				Log.d(TAG, "try to load " + itemUrl + ", timeOut = " + timeOut + ", maxAttempts = " + maxAttempts);
				ResourceJob task = new ResourceJob(itemUrl, directory, callback, maxAttempts, timeOut);
				task.start();
			}
		}
	}

	/**
	 * Registry entry holding the url, a filename relative to dir and the registration time in
	 * epoch millis; it is serialised into the JSON repo.
	 */
	public static class ResourceInfo {
		
		public String url;
		public String localFile;
		public long timeStamp;
		
		public ResourceInfo() {
		}
		
		/**
		 * A ttl of 0 or less never expires; ttl 3600000 expires an entry registered more than an
		 * hour ago.
		 */
		public boolean expired(long ttl) {
			return ttl > 0 && (System.currentTimeMillis() - timeStamp > ttl);
		}
		
		public ResourceInfo(String url, String localFile) {
			this.url = url;
			this.localFile = localFile;
			timeStamp = System.currentTimeMillis();
		}
	}
	
	/**
	 * Wrapper so that the registry is written as one JSON object holding a list.
	 */
	public static class ResourceRepo {
		public List<ResourceInfo> resources;
	}
	
	/**
	 * Writes the whole registry each time, so a save after an expiry removal also drops that entry
	 * from the file.
	 */
	protected void saveResources() {
		if (persist) {
			ResourceRepo repo = new ResourceRepo();
			repo.resources = new ArrayList<ResourceInfo>(resources.values());
			SystemUtils.saveObjectToJsonFile(repo, new File(dir, RESOURCE_FILE), false, null);
		}
	}
	
	protected void loadResources() {
		ResourceRepo repo = SystemUtils.loadObjectFromJsonFile(new File(dir, RESOURCE_FILE), ResourceRepo.class, false, null);
		// Entries whose file is gone are skipped, and expired ones also have their file deleted;
		// neither change reaches the JSON file until the next save.
		if (repo != null && repo.resources != null && !repo.resources.isEmpty()) {
			for (ResourceInfo ri : repo.resources) {
				File file = new File(dir, ri.localFile);
				if (SystemUtils.fileExistsWithAbsolutePath(file.getAbsolutePath())) {
					if (ri.expired(ttl)) {
						SystemUtils.deleteFile(file);
					} else {
						resources.put(ri.url, ri);
					}
				}
			}
		}
	}
	
	/**
	 * Stamps the entry with the current time, which starts its ttl, then saves the registry.
	 */
	protected ResourceInfo addResource(String url, String filename) {
		ResourceInfo ri = new ResourceInfo(url, filename);
		resources.put(url, ri);
		saveResources();
		return ri;
	}
	

	
	/**
	 * Returns the filename the registry holds for url: the new one when the url was unknown,
	 * otherwise the existing one, after deleting the unused new file from dir.
	 */
	protected String setLocalFile(String url, String filename) {
		ResourceInfo ri = getResourceInfo(url);
		if (ri == null) {
			ri = addResource(url, filename);
			Log.d(TAG, "setLocalFile, url = " + url + ", filename = " + filename);
		} else {
			Log.d(TAG, "setLocalFile, url is already in the registry, use the existing filename instead, url = " + url + ", filename = " + filename + ", existingLocalFile = " + ri.localFile);
			File unusedFile = new File(dir, filename);
			SystemUtils.deleteFile(unusedFile);
			
		}
		return ri.localFile;
	}
	
	
	/**
	 * Returns the absolute path of an unexpired file for url, or null; an expired entry is removed
	 * and its file deleted first.
	 */
	@Override
	public String getResource(String url) {
		String result = null;
		
		ResourceInfo ri = resources.get(url);
		if (ri != null) {
			File file = new File(dir, ri.localFile);
			if (ri.expired(ttl)) {
				resources.remove(url);
				SystemUtils.deleteFile(file);
			} else {
				result = file.getAbsolutePath();
			}
		}
		return result;
	}
	
	/**
	 * Same expiry handling as getResource, but returns the entry itself, or null.
	 */
	protected ResourceInfo getResourceInfo(String url) {
		ResourceInfo ri = resources.get(url);
		if (ri != null) {
			File file = new File(dir, ri.localFile);
			if (ri.expired(ttl)) {
				resources.remove(url);
				SystemUtils.deleteFile(file);
				ri = null;
			} 
		}
		return ri;
	}

}
