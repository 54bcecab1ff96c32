/*
 * Runs a low-priority background worker that takes directory paths from a FIFO queue and passes
 * each one to the thumbnail store's generateThumbnails, one at a time. The queue starts with the
 * media center data directory, and addDir appends more from other threads under the list's lock.
 */
package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;

import java.util.LinkedList;

/**
 * 为本地视频或者图片资源异步生成缩略图
 * 
 */
public class ThumbnailGeneratingThread extends Thread
{

	private LinkedList<String> dirQueue;

	public ThumbnailGeneratingThread()
	{
		super();
		dirQueue = new LinkedList<String>();
		this.setName("Thumbnail generating thread");
		this.setPriority(MIN_PRIORITY);
		dirQueue.add(MediaCenterMain.getMediaCenterDataDirectory());
	}

	@Override
	public void run()
	{
		String dir;
		while (true)
		{
			synchronized (dirQueue) { dir = dirQueue.poll(); }
			// While the queue is empty, re-poll once a second; interrupts are ignored, so the loop
			// never ends.
			while (dir == null)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				synchronized (dirQueue) { dir = dirQueue.poll(); }
			}
			MediaCenterMain.getThumbnailStore().generateThumbnails(dir);
		}
	}

	public void addDir(String dir)
	{
		synchronized (dirQueue) { dirQueue.add(dir); }
	}
}
