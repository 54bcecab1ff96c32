/*
 * Computes MD5, SHA-1 and SHA-256 digests of files, streams, byte arrays and strings, as raw bytes
 * or as hex through ByteStrings. Each public method creates its own MessageDigest by algorithm
 * name and passes it to a private helper. File methods open a FileInputStream and pass it on to
 * digestStream, which reads in 64 KiB chunks, reports running byte counts to an optional
 * ProgressCallback and stops if the callback reports cancellation. Byte and string input goes
 * through digestBytes. A missing algorithm, an IOException, a cancellation or null input gives
 * null, while a file that cannot be opened throws FileNotFoundException.
 */
package com.solnorel.crypto;

import com.solnorel.util.ByteStrings;
import com.solnorel.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class DigestUtil {
	
	/**
	 * Checks for null itself, so a null stream, a cancellation or a read error yields null hex.
	 */
	public static String sha256HexOfStream(InputStream in, ProgressCallback callback) {
		byte[] digest = sha256OfStream(in, callback);
		return (digest == null)? null : ByteStrings.toHexString(digest);
	}

	public static byte[] sha256OfStream(InputStream in, ProgressCallback callback) {
		MessageDigest sha256Digest = null;
		
		try {
			// A new MessageDigest is made on each call, so concurrent calls share no digest state.
			// A missing algorithm is printed and turns into a null result.
			sha256Digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((sha256Digest != null)?
				digestStream(in, sha256Digest, callback) : null);
	}
	
	/**
	 * FileNotFoundException from opening the file propagates to the caller.
	 */
	public static String sha256HexOfFile(File file, ProgressCallback callback) 
		throws FileNotFoundException {
		return ByteStrings.toHexString(sha256OfFile(file, callback));
	}
	
	public static byte[] sha256OfFile(File file, ProgressCallback callback) 
		throws FileNotFoundException {
		MessageDigest sha256Digest = null;
		
		try {
			sha256Digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((sha256Digest != null)?
				digestFile(file, sha256Digest, callback) : null);
	}
	
	public static String md5HexOfFile(File file, ProgressCallback callback) 
		throws FileNotFoundException {
		return ByteStrings.toHexString(md5OfFile(file, callback));
	}
	
	public static byte[] md5OfFile(File file, ProgressCallback callback) 
		throws FileNotFoundException {
		MessageDigest md5Digest = null;
		
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((md5Digest != null)?
				digestFile(file, md5Digest, callback) : null);
	}
	
	public static String sha256Hex(byte[] in) {
		return ByteStrings.toHexString(sha256(in));
	}
	
	public static byte[] sha256(byte[] in) {
		MessageDigest sha256Digest = null;
		
		try {
			sha256Digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ((sha256Digest != null)?
				digestBytes(in, sha256Digest) : null);
	}
	
	public static String sha1HexOfStream(InputStream in, ProgressCallback callback) {
		return ByteStrings.toHexString(sha1OfStream(in, callback));
	}
	
	public static byte[] sha1OfStream(InputStream in, ProgressCallback callback) {
		MessageDigest sha1Digest = null;
		
		try {
			// "SHA" is the standard JCA alias for SHA-1.
			sha1Digest = MessageDigest.getInstance("SHA");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((sha1Digest != null)?
				digestStream(in, sha1Digest, callback) : null);		
	}
	
	public static String sha1HexOfFile(File file, ProgressCallback callback) 
	throws FileNotFoundException {
		return ByteStrings.toHexString(sha1OfFile(file, callback));
	}
	
	public static byte[] sha1OfFile(File file, ProgressCallback callback) 
	throws FileNotFoundException {
		MessageDigest sha1Digest = null;
		
		try {
			sha1Digest = MessageDigest.getInstance("SHA");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((sha1Digest != null)?
				digestFile(file, sha1Digest, callback) : null);
	}
	
	public static String sha256HexOfInputStream(InputStream in, ProgressCallback callback) {
		return ByteStrings.toHexString(sha256OfInputStream(in, callback));
	}
	
	public static byte[] sha256OfInputStream(InputStream in, ProgressCallback callback) {
		MessageDigest sha256Digest = null;
		
		try {
			sha256Digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((sha256Digest != null)?
				digestStream(in, sha256Digest, callback) : null);		
	}
	
	public static String sha256HexOfPath(File path, ProgressCallback callback) 
		throws FileNotFoundException {
		return ByteStrings.toHexString(sha256OfPath(path, callback));
	}
	
	public static byte[] sha256OfPath(File path, ProgressCallback callback) 
		throws FileNotFoundException {
		MessageDigest sha256Digest = null;
		
		try {
			sha256Digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((sha256Digest != null)?
				digestFile(path, sha256Digest, callback) : null);
	}
	
	public static String sha256HexOfString(String in) {
		return ByteStrings.toHexString(sha256OfString(in));
	}
	
	public static byte[] sha256OfString(String in) {
		MessageDigest sha256Digest = null;
		
		try {
			sha256Digest = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ((sha256Digest != null)?
				digestString(in, sha256Digest) : null);
	}
	
	
	/**
	 * Uses SHA-256 and gives the same result as sha256OfFile.
	 */
	public static byte[] digestFile(File file, ProgressCallback callback) 
		throws FileNotFoundException {
		return sha256OfFile(file, callback);
	}
	
	private static byte[] digestFile(File file, MessageDigest digest,
			ProgressCallback callback) 
		throws FileNotFoundException {
		// The stream opened here is closed by digestStream.
		return digestStream(new FileInputStream(file), digest, callback);
	}
	
	// Reads the stream to its end (or until cancelled) and closes it; returns null if cancelled.
	private static byte[] digestStream(InputStream in, 
			MessageDigest digest, ProgressCallback callback) {
		byte[] data = null;
		
		// A null stream yields null without reading anything.
		if (in != null) {
			DigestInputStream dis = null;
			try {
				dis = new DigestInputStream(in, digest);
				long total = 0;
				int bytesRead;
				byte[] buffer = new byte[64 * 1024];			

				// Each read happens before the cancellation check, so the chunk read just before
				// cancellation is never counted. With full reads, a 150000-byte input reports
				// 65536, 131072 and then 150000.
				while ((bytesRead = dis.read(buffer)) != -1 &&
					(callback == null || !callback.isCancelled())) {
					total += bytesRead;
					if (callback != null) {
						callback.onProgress(total);
					}
				}
				// Closing the DigestInputStream also closes the wrapped stream. dis is then nulled
				// so that closeQuietly in finally gets null on success and only closes the stream
				// when an exception skipped this step.
				dis.close();
				dis = null;
								
				// After a cancellation data stays null, so callers cannot tell a cancellation from
				// a read error.
				if (callback == null || !callback.isCancelled()) {
					data = digest.digest();
				}				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {			
				FileUtil.closeQuietly(dis);
			}
		}
				
		return data;		
	}
	
	private static String digestStringHex(String in, MessageDigest digest) {
		return ByteStrings.toHexString(digestString(in,digest));
	}
	
	/**
	 * getBytes() encodes with the platform default charset, so the digest depends on that charset.
	 */
	private static byte[] digestString(String in, MessageDigest digest) {
		return ((in != null)?
			digestBytes(in.getBytes(), digest)
			: null);
	}
	
	/**
	 * digest() returns the hash and resets the MessageDigest; null input yields null.
	 */
	private static byte[] digestBytes(byte[] in, MessageDigest digest) {
		byte[] data = null;
		
		if (in != null) {
			digest.update(in);
			data = digest.digest();
		}
		
		return data;		
	}
	
}
