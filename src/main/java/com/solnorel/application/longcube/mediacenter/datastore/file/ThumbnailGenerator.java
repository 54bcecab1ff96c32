/*
 * Makes JPEG or image-format thumbnails for single video or image files, turned upright from EXIF
 * or container rotation data, and doubles as a child-process entry point. main reads request lines
 * from stdin and calls generateVideoThumbnail or generateImageThumbnail by file type. For each
 * request it writes one SUCCESSFUL or FAILED line to stdout. Stderr goes to a size-capped log
 * file, so stack traces never mix with replies.
 */
package com.solnorel.application.longcube.mediacenter.datastore.file;

import com.solnorel.application.longcube.AppConfig;
import com.solnorel.util.FileAttrs;
import com.solnorel.util.ImageFileUtil;
import com.solnorel.util.ImageUtils;
import com.solnorel.util.VideoFileUtil;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;

/**
 * 生成视频或者图片缩略图
 * 
 */
public class ThumbnailGenerator
{

	/**
	 * Current and rotated-out error logs in the media center log directory; main appends stderr to
	 * the first and moves it to the second once it reaches 1 MiB.
	 */
	private static String errLogPath;
	private static String errBkLogPath;
	/**
	 * Protocol words shared with ThumbnailGeneratorProcess: a request is this prefix, trailing
	 * space included, followed by source|output|size, and each reply starts with SUCCESSFUL or
	 * FAILED.
	 */
	public final static String GENERATE_THUMBNAIL = "GENERATE_THUMBNAIL ";
	public final static String SUCCESSFUL = "SUCCESSFUL";
	public final static String FAILED = "FAILED";

	static
	{
		errLogPath = AppConfig.getMediaCenterDir() + File.separator + "log" + File.separator + "thumbnail_err.log";
		errBkLogPath = AppConfig.getMediaCenterDir() + File.separator + "log" + File.separator + "thumbnail_err_bk.log";
	}

	public static boolean generateVideoThumbnail(String filePath, String outputPath, int size)
	{
		return generateVideoThumbnail(new File(filePath), outputPath, size);
	}

	/**
	 * 生成视频文件的缩略图
	 *
	 * @param file
	 *            视频文件
	 * @param outputPath
	 *            输出文件
	 * @param size
	 *            缩略图大小，单位为像素
	 */
	public static boolean generateVideoThumbnail(File file, String outputPath, int size)
	{
		boolean result = false;
		try
		{
			// Grabs the frame at position 5 rather than the very first one.
			BufferedImage bufferedImage = FrameGrab.getFrame(file, 5);
			// Keeps the decoded frame's own image type; the rotation arrives as an EXIF-style
			// value, so the same transform as for photos applies.
			bufferedImage = ImageUtils.transformImage(bufferedImage, bufferedImage.getType(), size, getVideoOrientation(file));
			// Always written as JPEG, whatever extension outputPath has.
			ImageIO.write(bufferedImage, "jpg", new File(outputPath));
			result = true;
		}
		catch (JCodecException e)
		{
			System.err.println(file.getAbsolutePath());
			e.printStackTrace();
		}
		catch (IOException e)
		{
			System.err.println(file.getAbsolutePath());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println(file.getAbsolutePath());
			e.printStackTrace();
		}
		return result;
	}

	public static boolean generateImageThumbnail(String filePath, String outputPath, int size)
	{
		return generateImageThumbnail(new File(filePath), outputPath, size);
	}

	/**
	 * 生成图片文件的缩略图
	 *
	 * @param file
	 *            图片文件
	 * @param outputPath
	 *            输出文件
	 * @param size
	 *            缩略图大小，单位为像素
	 */
	public static boolean generateImageThumbnail(File file, String outputPath, int size)
	{
		boolean result = false;
		try
		{
			// ImageIO.read returns null for formats it cannot decode, which yields false without
			// an exception.
			BufferedImage srcImage = ImageIO.read(file);
			if (srcImage != null)
			{
				// Converting to TYPE_INT_RGB drops any alpha channel; the output format name is
				// derived from outputPath.
				srcImage = ImageUtils.transformImage(srcImage, BufferedImage.TYPE_INT_RGB, size, getImageOrientation(file));
				if (srcImage != null)
				{
					ImageIO.write(srcImage, FileAttrs.getImageFormatName(outputPath), new File(outputPath));
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			System.err.println(file.getAbsolutePath());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the EXIF IFD0 orientation, or 0 when the tag is absent or the metadata cannot be
	 * read; 0 is passed on to transformImage unchanged.
	 */
	private static int getImageOrientation(File imageFile)
	{
		int orientation = 0;
		try
		{
			Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
			Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
			if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
			{
				orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			}
		}
		catch (ImageProcessingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (MetadataException e)
		{
			e.printStackTrace();
		}

		return orientation;
	}

	/**
	 * Asks MediaInfo for the first video stream's Rotation as text and maps it: "90.000" gives 6,
	 * "180.000" gives 3, "270.000" gives 8, and any other text gives 1.
	 */
	private static int getVideoOrientation(File videoFile)
	{
		MediaInfo mediaInfo = new MediaInfo();
		mediaInfo.open(videoFile);
		String rotation = mediaInfo.get(MediaInfo.StreamKind.Video, 0, "Rotation", MediaInfo.InfoKind.Text, MediaInfo.InfoKind.Name);
		// Closed before the switch so the native handle is released whatever the rotation text is.
		mediaInfo.close();
		int orientation;
		// 将视频旋转角度转换为EXIF方向值
		switch (rotation)
		{
		case "90.000":
			orientation = 6;
			break;
		case "180.000":
			orientation = 3;
			break;
		case "270.000":
			orientation = 8;
			break;
		case "0.000":
		default:
			orientation = 1;
		}
		return orientation;
	}

	/**
	 * Child-process loop: reads UTF-8 request lines from stdin until EOF and flushes each reply at
	 * once, so the parent's reader sees it without buffering delay.
	 */
	public static void main(String[] argv)
	{

		// 重定向错误输出流
		FileOutputStream out;
		try
		{
			File logFile = new File(errLogPath);
			File logParent = logFile.getParentFile();
			if (!logParent.exists())
			{
				logParent.mkdirs();
			}
			if (!logFile.exists())
			{
				logFile.createNewFile();
			}
			else if (logFile.length() >= 1 * 1024 * 1024)// 如果错误日志文件长度超过1M
			{
				File bkFile = new File(errBkLogPath);
				boolean deleteSuccessful = true;
				if (bkFile.exists() && !bkFile.delete())
				{
					deleteSuccessful = false;
				}
				if (deleteSuccessful)
				{
					logFile.renameTo(bkFile);
					logFile = new File(errLogPath);
					logFile.createNewFile();
				}
			}
			out = new FileOutputStream(logFile, true);
			System.setErr(new PrintStream(out));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		BufferedReader inReader = null;
		try
		{
			inReader = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
		}
		catch (UnsupportedEncodingException ex)
		{
			Logger.getLogger(ThumbnailGenerator.class.getName()).log(Level.SEVERE, null, ex);
		}
		String line;
		while (true)
		{
			try
			{
				line = inReader.readLine();
				// EOF means the parent closed the pipe or went away, so the child ends.
				if (line == null)
				{
					System.exit(0);
				}
				// Lines without the prefix get no reply at all.
				if (line.startsWith(GENERATE_THUMBNAIL))
				{
					String fileInfo = line.substring(GENERATE_THUMBNAIL.length());
					if (fileInfo != null)
					{
						// For example, "GENERATE_THUMBNAIL C:\v.mp4|C:\t.jpg|128" gives three
						// items and size 128; a path containing "|" gives more items and a FAILED
						// reply echoing the whole line.
						String[] fileInfoItems = fileInfo.split("\\|");
						if (fileInfoItems.length == 3)
						{
							// Stays 256 when the size field is not an integer, e.g. "abc".
							int size = 256;
							try
							{
								size = Integer.parseInt(fileInfoItems[2]);
							}
							catch (NumberFormatException numberFormatException)
							{
							}
							boolean result;
							// The file type is judged from the path, video first; a path that is
							// neither video nor image is answered FAILED.
							if (VideoFileUtil.isVideoFile(fileInfoItems[0]))
							{
								result = ThumbnailGenerator.generateVideoThumbnail(fileInfoItems[0], fileInfoItems[1], size);
								if (result)
								{
									System.out.println(SUCCESSFUL + " " + fileInfoItems[0]);
									System.out.flush();
								}
								else
								{
									System.out.println(FAILED + " " + fileInfoItems[0]);
									System.out.flush();
								}
							}
							else if (ImageFileUtil.isImageFile(fileInfoItems[0]))
							{
								result = ThumbnailGenerator.generateImageThumbnail(fileInfoItems[0], fileInfoItems[1], size);
								if (result)
								{
									System.out.println(SUCCESSFUL + " " + fileInfoItems[0]);
									System.out.flush();
								}
								else
								{
									System.out.println(FAILED + " " + fileInfoItems[0]);
									System.out.flush();
								}
							}
							else
							{
								System.out.println(FAILED + " " + fileInfoItems[0]);
								System.out.flush();
							}
						}
						else
						{
							System.out.println(FAILED + " " + line);
							System.out.flush();
						}
					}
					else
					{
						System.out.println(FAILED + " " + line);
						System.out.flush();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println(FAILED);
				System.out.flush();
			}
		}
	}
}
