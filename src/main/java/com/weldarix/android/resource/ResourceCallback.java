/*
 * Receives download progress for a url, then its local path.
 */
package com.weldarix.android.resource;

public interface ResourceCallback {
	
	public void onResourceProgress(String url, int downloaded, int totalSize);
	
	public void onResourceReady(String url, String filePath);
	
}
