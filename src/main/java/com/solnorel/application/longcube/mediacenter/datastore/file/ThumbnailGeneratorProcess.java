/*
 * Drives the external thumbnail executable from the parent side: generateThumbnail starts it on
 * first use, writes one request line and polls for about ten seconds. This thread's run loop reads
 * replies and sets the shared result flags. pendingReplies matches replies to requests, so a late
 * reply to an abandoned request is dropped. A Timer kills the process after a minute without
 * requests, and the next request starts a new one. The thread must be started, or every call waits
 * out its full poll and returns false.
 */
package com.solnorel.application.longcube.mediacenter.datastore.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThumbnailGeneratorProcess extends Thread
{

	private Process thumbnailGeneratorProcess = null;
	private BufferedWriter processOut = null;
	private BufferedReader processIn = null;
	private boolean thumbnailGeneratorProcessInitialized = false;
	private boolean resultReturned = false;
	private boolean result = false;
	/**
	 * Requests written but not yet answered. For example, A times out (count 1), B is sent (2),
	 * A's late reply drops it to 1 and is ignored, and B's reply drops it to 0 and is used.
	 */
	private final AtomicInteger pendingReplies = new AtomicInteger(0);
	private Timer timer;
	private long timeout = 60 * 1000;
	/**
	 * Set on every request; KillProcessTask measures idleness from it.
	 */
	private long lastActiveTime = 0;

	public ThumbnailGeneratorProcess()
	{
		super();
		this.setName("Thumbnail process");
		timer = new Timer();
	}

	public synchronized boolean generateThumbnail(String filePath, String outputPath, int size)
	{
		lastActiveTime = System.currentTimeMillis();
		resultReturned = false;
		result = false;
		try
		{
			if (thumbnailGeneratorProcess == null)
			{
				thumbnailGeneratorProcess = Runtime.getRuntime().exec("LongCubeThumbnail.exe");
				processIn = new BufferedReader(new InputStreamReader(thumbnailGeneratorProcess.getInputStream(), "utf-8"));
				processOut = new BufferedWriter(new OutputStreamWriter(thumbnailGeneratorProcess.getOutputStream(), "utf-8"));
				// A fresh process owes no replies, so counts left over from a killed one are
				// cleared.
				pendingReplies.set(0);
				thumbnailGeneratorProcessInitialized = true;
				// Starts one idle-check chain per process launch.
				timer.schedule(new KillProcessTask(), timeout);
			}
			pendingReplies.incrementAndGet();
			processOut.write(ThumbnailGenerator.GENERATE_THUMBNAIL + filePath + "|" + outputPath + "|" + size);
			processOut.newLine();
			processOut.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		// 1000 polls of 10 ms is roughly 10 s; on timeout false is returned, but the request stays
		// counted in pendingReplies.
		int waitCount = 0;
		while (waitCount < 1000 && !resultReturned)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
			waitCount++;
		}

		return result;
	}

	/**
	 * Shares the monitor with generateThumbnail, so a kill waits until any in-progress request
	 * finishes polling.
	 */
	public synchronized void killProcess()
	{
		if (thumbnailGeneratorProcess != null)
		{
			thumbnailGeneratorProcess.destroy();
		}
		thumbnailGeneratorProcess = null;
		processOut = null;
		processIn = null;
		thumbnailGeneratorProcessInitialized = false;
	}

	@Override
	public void run()
	{
		String line;
		while (true)
		{
			if (thumbnailGeneratorProcessInitialized)
			{
				try
				{
					line = processIn.readLine();
					// EOF after a kill or child exit: reset the state so the next request spawns a
					// new process.
					if (line == null)
					{
						thumbnailGeneratorProcessInitialized = false;
						thumbnailGeneratorProcess = null;
						if (processOut != null)
						{
							try
							{
								processOut.close();
							}
							catch (IOException ex)
							{
								Logger.getLogger(ThumbnailGeneratorProcess.class.getName()).log(Level.SEVERE, null, ex);
							}
							processOut = null;
						}
						if (processIn != null)
						{
							try
							{
								processIn.close();
							}
							catch (IOException ex)
							{
								Logger.getLogger(ThumbnailGeneratorProcess.class.getName()).log(Level.SEVERE, null, ex);
							}
							processIn = null;
						}
					}
					else if (pendingReplies.decrementAndGet() > 0)
					{
						// reply to an earlier request that has already given up waiting
					}
					else if (line.startsWith(ThumbnailGenerator.SUCCESSFUL))
					{
						result = true;
						resultReturned = true;
					}
					else if (line.startsWith(ThumbnailGenerator.FAILED))
					{
						result = false;
						resultReturned = true;
					}
					else
					{
						resultReturned = true;
						System.err.println("Error returned from thumbnail generating process: " + line);
					}
					System.out.println("Thumbnail generator: " + line);
				}
				catch (Exception e)
				{
					thumbnailGeneratorProcessInitialized = false;
					Logger.getLogger(ThumbnailGeneratorProcess.class.getName()).log(Level.SEVERE, null, e);
					thumbnailGeneratorProcess = null;
					if (processOut != null)
					{
						try
						{
							processOut.close();
						}
						catch (Exception ex)
						{
							Logger.getLogger(ThumbnailGeneratorProcess.class.getName()).log(Level.SEVERE, null, ex);
						}
						processOut = null;
					}
					if (processIn != null)
					{
						try
						{
							processIn.close();
						}
						catch (Exception ex)
						{
							Logger.getLogger(ThumbnailGeneratorProcess.class.getName()).log(Level.SEVERE, null, ex);
						}
						processIn = null;
					}
				}
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

	}

	class KillProcessTask extends TimerTask
	{
		@Override
		public void run()
		{
			// For example, started at 0 s with the last request at 50 s, the check at 60 s sees 10
			// s idle and reschedules; the check at 120 s sees 70 s and kills.
			if (System.currentTimeMillis() - lastActiveTime > timeout)
			{
				killProcess();
			}
			else
			{
				timer.schedule(new KillProcessTask(), timeout);
			}
		}
	}

}
