/*
 * Keeps one thumbnail file per media digest and size in a thumbnail directory, and records each
 * one in a database table so later lookups skip regeneration. A lookup by digest and size goes to
 * the table first; when the row or its file is missing, the work goes to a video or image branch.
 * That branch builds a file name from the digest and size and either records a file already on
 * disk or hands the job to a background generator process. Photo and video counters are shared
 * between the per-file path and the directory walk, which resets them and prints them.
 */
package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.mediacenter.MediaCenterMain;
import com.solnorel.crypto.DigestUtil;
import com.solnorel.util.FileIterator;
import com.solnorel.util.FileUtil;
import com.solnorel.util.ImageFileUtil;
import com.solnorel.util.VideoFileUtil;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ThumbnailStore
{
	/**
	 * Maps (digest, size) to a file name relative to thumbnailDir; paths stored here are never
	 * absolute.
	 */
	private ThumbnailTable thumbnailTable;
	private ThumbnailGeneratorProcess thumbnailGeneratorProcess;
	private String thumbnailDir;
	/**
	 * Counted when a file is routed to a thumbnail branch, whether or not the generator accepts
	 * the job; reset by generateThumbnails.
	 */
	private int numPhotos;
	private int numVideos;
	
	public ThumbnailStore()
	{
		thumbnailTable = new ThumbnailTable();
		thumbnailDir = MediaCenterMain.getMediaCenterThumbnailDirectory();
		thumbnailGeneratorProcess = new ThumbnailGeneratorProcess();
		numPhotos = 0;
		numVideos = 0;
		
		// create the directory if it doesn't exist
		File thumbnailDirectoryFile = new File(thumbnailDir);
		if( !thumbnailDirectoryFile.exists() )
		{
			thumbnailDirectoryFile.mkdirs();
		}
		
		// The directory is created before the generator process starts, so any thumbnail it writes
		// has a place to go.
		thumbnailGeneratorProcess.start();
	}
	
	public static InputStream getDefaultFileThumbnailStream()
	{
		return MediaCenterMain.class.getResourceAsStream("img/file_thumbnail.jpg");
	}

	public static InputStream getDefaultPhotoThumbnailStream()
	{
		return MediaCenterMain.class.getResourceAsStream("img/photo_thumbnail.jpg");
	}
	
	public static InputStream getDefaultVideoThumbnailStream()
	{
		return MediaCenterMain.class.getResourceAsStream("img/video_thumbnail.jpg");
	}
	   
    /**
     * Scales so the shorter side equals size and the other side keeps the aspect ratio; for
     * example, 800x600 at size 256 gives h=256 and w=800*256/600=341 by integer division.
     */
    private static BufferedImage resizeImageWithHint(BufferedImage originalImage, int type, int size)
    {
        
        int h = originalImage.getHeight();
        int w = originalImage.getWidth();
        
        // resize the image to the set thumbnail size
        if( w > h )
        {
        	h = size;
        	w = w*h/originalImage.getHeight();
        }
        else
        {
        	w = size;
        	h = h*w/originalImage.getWidth();
        }
        
        BufferedImage resizedImage = new BufferedImage(w, h, type);
        Graphics2D g2 = resizedImage.createGraphics();
        g2.drawImage(originalImage, 0, 0, w, h, null);
        g2.dispose();
	
        g2.setComposite(AlphaComposite.Src);
        
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        
        return resizedImage;
    }
	
	/**
	 * Video is checked before image, so a path matching both goes to the video branch; a path
	 * matching neither gives null and is not counted.
	 */
	private String createThumbnail(String filePath, String md5, int thumbnailSize)
	{
		String thumbnailRelativePath = null;
		
		if( VideoFileUtil.isVideoFile(filePath) )
		{
			numVideos++;
			thumbnailRelativePath = createVideoThumbnail(filePath, md5, thumbnailSize);
		}
		else if( ImageFileUtil.isImageFile(filePath) )
		{
			numPhotos++;
			thumbnailRelativePath = createImageThumbnail(filePath, md5, thumbnailSize);
		}
		
		return thumbnailRelativePath;
	}
	
	private String createVideoThumbnail(String filePath, String md5, int thumbnailSize)
	{
		// Video thumbnails are always JPEG and named "<digest>-<size>.jpg", so a digest can have
		// one file per size.
		String thumbnailRelativePath = md5 + "-" + thumbnailSize + ".jpg";
		String thumbnailPath = thumbnailDir + File.separator + thumbnailRelativePath;
		
		File thumbnailFile = new File(thumbnailPath);
		// A file already on disk is only recorded in the table, which rebuilds the row after the
		// table is cleared without running the generator again.
		if( !thumbnailFile.exists() )
		{
			// The row is added as soon as the job is accepted, so it may point to a file that does
			// not exist yet; getThumbnailPath checks the file on disk for this reason.
			boolean processAccepted = thumbnailGeneratorProcess.generateThumbnail(filePath, thumbnailPath, thumbnailSize);
			if( processAccepted )
				thumbnailTable.addThumbnail(md5, thumbnailSize, thumbnailRelativePath);
			else
			{
				thumbnailRelativePath = null;
			}
		}
		else
		{
			thumbnailTable.addThumbnail(md5, thumbnailSize, thumbnailRelativePath);
		}
		
		return thumbnailRelativePath;
	}
	
	public String createImageThumbnail(String filePath, String md5, int thumbnailSize)
	{
		String thumbnailRelativePath = null;
		
		// PNG and GIF sources get a .png thumbnail and everything else gets .jpg, so one digest
		// and size always map to a single predictable name.
		if( ImageFileUtil.isPngFile(filePath) || ImageFileUtil.isGifFile(filePath) )
			thumbnailRelativePath = md5 + "-" + thumbnailSize + ".png";
		else
			thumbnailRelativePath = md5 + "-" + thumbnailSize + ".jpg";
		
		String thumbnailPath = thumbnailDir + File.separator + thumbnailRelativePath;
		
		File thumbnailFile = new File(thumbnailPath);
		if( !thumbnailFile.exists() )
		{
			boolean processAccepted = thumbnailGeneratorProcess.generateThumbnail(filePath, thumbnailPath, thumbnailSize);
			if( processAccepted )
				thumbnailTable.addThumbnail(md5, thumbnailSize, thumbnailRelativePath);
			else
			{
				thumbnailRelativePath = null;
			}
		}
		else
		{
			thumbnailTable.addThumbnail(md5, thumbnailSize, thumbnailRelativePath);
		}
		
		return thumbnailRelativePath;
	}
	
	/**
	 * Every size stored for the digest is removed from disk, and then its rows are removed.
	 */
	public void deleteThumbnail(String md5)
	{
		String[] thumbnailRelativePaths = thumbnailTable.getThumbnailRelativePaths(md5);
		
		if( thumbnailRelativePaths != null )
		{
			for( String thumbnailRelativePath : thumbnailRelativePaths )
			{
				String thumbnailPath = thumbnailDir + File.separator + thumbnailRelativePath;
				File thumbnailFile = new File(thumbnailPath);
				thumbnailFile.delete();
			}
		}
		
		// Rows are deleted only after the files because the file names are read from these rows;
		// reversing the steps would leave orphan files.
		thumbnailTable.deleteThumbnailWithDigest(md5);
	}
	
	/**
	 * Returns a path relative to thumbnailDir, or null if the file is neither video nor image or
	 * if the generator refuses the job.
	 */
	public String getThumbnailPath(String filePath, String md5, int thumbnailSize)
	{
		String thumbnailRelativePath = thumbnailTable.getThumbnailRelativePath(md5, thumbnailSize);
		
		File thumbnailFile = null;
		if( thumbnailRelativePath != null )
			thumbnailFile = new File(thumbnailDir + File.separator + thumbnailRelativePath);
		
		// A row whose file has gone from disk is treated as missing, so the thumbnail is built
		// again and the insert is skipped because the row already exists.
		if( thumbnailRelativePath == null || !thumbnailFile.exists() )
		{
			// create thumbnail
			thumbnailRelativePath = createThumbnail(filePath, md5, thumbnailSize);
		}
		
		return thumbnailRelativePath;
	}
	
	public void generateThumbnail(File file)
	{
		// Only regular image or video files are indexed, and names ending in ".longcube.td" are
		// skipped.
		if( file.isFile() && (ImageFileUtil.isImageFile(file)||VideoFileUtil.isVideoFile(file)) && !file.getName().endsWith(".longcube.td") )
		{
			int mediaCenterDataDirectoryLength = MediaCenterMain.getMediaCenterDataDirectory().length();
			// Removes as many characters as the data directory path has, so the file is assumed to
			// lie inside that directory for the lookup key to match.
			String fileRelativePath = file.getAbsolutePath().substring(mediaCenterDataDirectoryLength);
			String digest = null;
			FileObject fileObject = MediaCenterMain.getFileStore().getFileWithRelativePath(fileRelativePath);
			if( fileObject != null )
				digest = fileObject.getDigest();
			// A digest stored in the file store is reused; an MD5 of the file contents is computed
			// only when there is no record or the stored digest is empty.
			if( digest == null || digest.length() == 0 )
			{
				try
				{
					// If the file has gone, the exception is ignored and digest stays null, so the
					// message below is printed instead.
					digest = DigestUtil.md5HexOfFile(file, null);
				}
				catch (FileNotFoundException ex)
				{
				}
			}
			if( digest != null && digest.length() > 0 )
			{
				// Thumbnails built during indexing all use this one size, so their files are named
				// "<digest>-256.*".
				int defaultThumbnailSize = 256;
				@SuppressWarnings("unused")
				String thumbnailPath = getThumbnailPath(file.getAbsolutePath(), digest, defaultThumbnailSize);
			}
			else
				System.out.println("Thumbnail cannot be indexed: "+file.getAbsolutePath());
		}
	}
	
	public void generateThumbnails(String dirPath)
	{
		long startTime = System.currentTimeMillis();
		
		FileIterator myIterator = new FileIterator(dirPath);
        
        long totalFiles = 0;
        long totalBytes = 0;
        
        // The counters are cleared here because createThumbnail increments them, so the summary
        // reports only this walk.
        numPhotos = 0;
        numVideos = 0;
        
        while(myIterator.hasNext())
        {
            File file = myIterator.next();
            
            generateThumbnail(file);
            
            // Bytes and files are counted for every file the iterator returns, including ones
            // skipped by generateThumbnail, so the speeds cover the whole walk.
            totalBytes += file.length();
            totalFiles++;
        }
		
		long interval = System.currentTimeMillis() - startTime;
    	
    	System.out.println("----------------------Thumbnail Generation----------------------");
    	System.out.println("Total time: "+interval+" milliseconds");
    	System.out.println("Number of photos: "+numPhotos);
    	System.out.println("Number of videos: "+numVideos);
        System.out.println("Number of files: "+ totalFiles);
        // Guards against division by zero on a walk faster than 1 ms; for example, 500 files in
        // 2000 ms print 1000*500/2000 = 250 files/sec.
        if( interval > 0 )
        {
           System.out.println("Speed: "+1000*totalFiles/interval+" files/sec");
           System.out.println("Speed: "+FileUtil.formatSize(1000*totalBytes/interval)+"/sec");
        }
	}
}
