/*
 * Compares two texts line by line, given either as files or as line arrays. Produces three
 * parallel arrays of equal length: aligned left lines, aligned right lines and a type code per
 * row. Both inputs are reversed first; diffLines then sets aside the lines both sides share at the
 * start and at the end. It builds an LCS length table over the remaining middle, and
 * buildMergedLines walks that table to group unmatched lines into added, removed or changed runs.
 * Because the walk starts from the end of reversed arrays, rows come out in original order.
 */
package com.solnorel.application.longcube.diff;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class LineDiff {
	/**
	 * Both limits are checked while reading files. For file input, the line limit also keeps every
	 * LCS length below 65535, the most a char table cell holds.
	 */
	public static final int MAX_LINE_COUNT = 1000*10;
    public static final int MAX_LINE_LENGTH = 1000*10;
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_SAME = 0;
	public static final int TYPE_ADDED = 1;
	public static final int TYPE_REMOVED = 2;
	public static final int TYPE_CHANGED = 3;
	/**
	 * Filled by buildMergedLines: index k in all three arrays describes the same display row.
	 */
	String[] leftLines	= null;
	String[] rightLines	= null;
	int[] lineTypes	= null;

	public LineDiff(String file1,String file2)throws LineTooLongException,TooManyLinesException{
		compareFiles(file1,file2);
	}
	/**
	 * The arrays are reversed because diffLines expects reversed input, as readLines with rev true
	 * supplies for the file constructor.
	 */
	public LineDiff(String[] left,String[] right)throws LineTooLongException,TooManyLinesException{
		left = reverseLines(left);
		right = reverseLines(right);
		diffLines(left,right);
	}

	/**
	 * lcs[i][j] is the length of the longest common subsequence of the first i left lines and the
	 * first j right lines; row 0 and column 0 are 0. Example: left [a,b] and right [b] give
	 * lcs[2][1] = 1.
	 */
	private char[][] computeLcsTable(String[] left,String[] right){
		int nR = left.length;
		int nH = right.length;

		char[][] lcs = new char[nR + 1][nH + 1];

		for (int i = 0; i < nR + 1; i++) {
			lcs[i][0] = 0;
		}

		for (int j = 0; j < nH + 1; j++) {
			lcs[0][j] = 0;
		}

		for (int i = 0; i < nR; i++) {
			for (int j = 0; j < nH; j++) {
				if (left[i].equals(right[j])){
					// A matching pair extends the diagonal; otherwise the better of skipping one
					// left line or one right line is kept.
					lcs[i + 1][j + 1] = (char) (lcs[i][j] + 1);
				}else{
					lcs[i + 1][j + 1] = (char) Math.max(lcs[i + 1][j],lcs[i][j + 1]);
				}
			}
		}
		return lcs;
    }

	/**
	 * Backtracks from the bottom-right of the table. Each step either emits a matched line as
	 * TYPE_SAME or queues an unmatched line into lines1due (left) or lines2due (right). Queued
	 * runs are flushed as one block before the next match, and once more after the loop. head is
	 * placed before the merged rows and tail after them, all marked TYPE_SAME.
	 */
	private void buildMergedLines(String[] head,String[] tail,char[][] lcs, String[] left, String[] right,int iR,int iH){
		ArrayList    lines1 	= new ArrayList();
		ArrayList    lines2 	= new ArrayList();
		ArrayList    lines1due 	= new ArrayList();
		ArrayList    lines2due 	= new ArrayList();
		ArrayList    types		= new ArrayList();

		while(iR>0 || iH>0){
			if (iR > 0 && iH > 0 && left[iR - 1].equals(right[iH - 1])) {
				// Flush rule: CHANGED when both sides have queued lines, REMOVED for left only,
				// ADDED for right only, and maxSize rows get that type. Example: two left lines
				// and one right line give two CHANGED rows, with the right side padded by one
				// empty string.
				if(lines1due.size()>0 || lines2due.size()>0){
					int type = TYPE_UNKNOWN;
					if(lines1due.size()>0 && lines2due.size()>0){
						type = TYPE_CHANGED;
					}else if(lines1due.size()>0){
						type = TYPE_REMOVED;
					}else if(lines2due.size()>0){
						type = TYPE_ADDED;
					}
					int maxSize = Math.max(lines1due.size(),lines2due.size());
					for(int k=0;k<maxSize;k++){
						types.add(new Integer(type));
					}
					for(int k=0;k<lines1due.size();k++){
						lines1.add(lines1due.get(k));
					}
					for(int k=0;k<lines2due.size();k++){
						lines2.add(lines2due.get(k));
					}
					if(lines1due.size()>lines2due.size()){
						int size = lines1due.size()-lines2due.size();
						for(int k=0;k<size;k++){
							lines2.add("");
						}
					}else if(lines1due.size()<lines2due.size()){
						int size = lines2due.size()-lines1due.size();
						for(int k=0;k<size;k++){
							lines1.add("");
						}
					}
					lines1due.clear();
					lines2due.clear();
				}
				// Both sides hold the same text here, so the left copy fills both columns.
				lines1.add(left[iR-1]);
				lines2.add(left[iR-1]);
				types.add(new Integer(TYPE_SAME));
				iR--;
				iH--;
			}else if (iH>0 && (iR == 0 || (lcs[iR][iH - 1]>=lcs[iR - 1][iH]))) {
				lines2due.add(right[iH - 1]);
				iH--;
			}else if (iR > 0 && (iH == 0 || (lcs[iR][iH - 1] < lcs[iR - 1][iH]))) {
				lines1due.add(left[iR - 1]);
				iR--;
			}
		}
		// Flushes a run still queued when the walk reaches the table's start, using the same rules
		// as inside the loop.
		if(lines1due.size()>0 || lines2due.size()>0){
			int type = TYPE_UNKNOWN;
			if(lines1due.size()>0 && lines2due.size()>0){
				type = TYPE_CHANGED;
			}else if(lines1due.size()>0){
				type = TYPE_REMOVED;
			}else if(lines2due.size()>0){
				type = TYPE_ADDED;
			}
			int maxSize = Math.max(lines1due.size(),lines2due.size());
			for(int k=0;k<maxSize;k++){
				types.add(new Integer(type));
			}
			for(int k=0;k<lines1due.size();k++){
				lines1.add(lines1due.get(k));
			}
			for(int k=0;k<lines2due.size();k++){
				lines2.add(lines2due.get(k));
			}
			if(lines1due.size()>lines2due.size()){
				int size = lines1due.size()-lines2due.size();
				for(int k=0;k<size;k++){
					lines2.add("");
				}
			}else if(lines1due.size()<lines2due.size()){
				int size = lines2due.size()-lines1due.size();
				for(int k=0;k<size;k++){
					lines1.add("");
				}
			}
			lines1due.clear();
			lines2due.clear();
		}

		// Padding during flushes keeps lines1, lines2 and types the same size, so the three result
		// arrays end up equal in length.
		int size = lines1.size();
		leftLines = new String[size+head.length+tail.length];
	    for(int k=0;k<head.length;k++){
	    	leftLines[k] = head[k];
	    }
	    for(int k=0;k<size;k++){
	    	leftLines[head.length+k] = (String)lines1.get(k);
	    }
	    for(int k=0;k<tail.length;k++){
	    	leftLines[head.length+size+k] = tail[k];
	    }

	    size = lines2.size();
	    rightLines = new String[size+head.length+tail.length];
	    for(int k=0;k<head.length;k++){
	    	rightLines[k] = head[k];
	    }
	    for(int k=0;k<size;k++){
	    	rightLines[head.length+k] = (String)lines2.get(k);
	    }
	    for(int k=0;k<tail.length;k++){
	    	rightLines[head.length+size+k] = tail[k];
	    }

	    size = types.size();
	    lineTypes = new int[size+head.length+tail.length];
	    for(int k=0;k<head.length;k++){
	    	lineTypes[k] = new Integer(TYPE_SAME);
	    }
	    for(int k=0;k<size;k++){
	    	lineTypes[head.length+k] = ((Integer)types.get(k)).intValue();
	    }
	    for(int k=0;k<tail.length;k++){
	    	lineTypes[head.length+size+k] = new Integer(TYPE_SAME);
	    }
	}

	/**
	 * Returns a new array in reverse order, or null for null input; the input array is left
	 * unchanged.
	 */
	private String[] reverseLines(String[] lines){
		if(lines==null)return (String[])null;
		String[] revLines = new String[lines.length];
		int 	 length = lines.length;
		for(int i=0;i<length;i++){
			revLines[i] = lines[length-1-i];
		}
		return revLines;
	}
	/**
	 * Reads up to a line feed or end of stream, dropping carriage returns and NUL characters, so
	 * CRLF and LF files give the same lines. An empty line yields an empty string.
	 * LineTooLongException is thrown once more than MAX_LINE_LENGTH kept characters are read.
	 */
	private static String readLine(FileReader reader)throws IOException , LineTooLongException {
		int rval;
		int length=0;
		StringBuffer line=new StringBuffer();
		rval=reader.read();
		while(rval!=10 && rval!=-1){
			if(rval==13 ){
			}else if(rval==-1){
				if(line.length()>0){
					return line.toString();
				}else{
					return null;
				}
            }else if(rval==0){
            }else{
            	length++;
            	if(length>MAX_LINE_LENGTH){
            		throw new LineTooLongException(length);
            	}
   				line.append((char)rval);
			}
			rval=reader.read();
		}
		return line.toString();
	}
    public static String[] readLines(String fileName , boolean rev)throws TooManyLinesException, LineTooLongException{
        return readLinesFromFile(new File(fileName),rev);
    }
    /**
     * Reads lines while the reader reports ready, optionally storing them in reverse order. A
     * missing file prints a stack trace and yields an empty array. Other I/O errors print too, and
     * return the lines read so far. Reading a 10001st line throws TooManyLinesException.
     */
    public static String[] readLinesFromFile(File file,boolean rev)throws TooManyLinesException, LineTooLongException{
 		ArrayList    lines 	= new ArrayList();
 		String 		 				line	= null;
 		FileReader		 	fr		= null;
 		int 		 				count = 0;

 		try{
 			fr     	= new FileReader(file);
 			while(fr.ready()){
 				line = readLine(fr);
 				count++;
 				if(count>LineDiff.MAX_LINE_COUNT){
 					throw new TooManyLinesException(count);
 				}
 				lines.add(line);
 			}
			fr.close();
			fr=null;
 		}catch(FileNotFoundException e){
 			e.printStackTrace();
 		}catch(IOException e){
            if(fr!=null){
            	try{fr.close();fr=null;}catch(IOException e2){}
            }
 	        e.printStackTrace();
 		}finally{
 	        // Runs on every exit path, including the line-limit exception, so the reader always
 	        // reaches closeQuietly.
 	        com.solnorel.util.FileUtil.closeQuietly(fr);
 		}
        int size = lines.size();
        String[] outStrings=new String[size];
        // With rev, the first line read lands at the last index.
        if(!rev){
        	for(int i=0;i<size;i++)
            	outStrings[i]=(String)lines.get(i);
    	}else{
        	for(int i=0;i<size;i++){
            	outStrings[size-1-i]=(String)lines.get(i);
        	}
        }
        return outStrings;
	}
	/**
	 * Both files are read reversed, as diffLines requires.
	 */
	private void compareFiles(String file1,String file2)throws LineTooLongException,TooManyLinesException{
		String[] left  = readLines(file1, true);
		String[] right = readLines(file2, true);
		diffLines(left,right);
	}
	/**
	 * Works on reversed arrays. commonPrefix of that input is the shared ending of the original
	 * texts, and commonSuffix is the shared beginning; each is reversed back into original order.
	 * Only the middle slice goes through the LCS table.
	 */
	private void diffLines(String[] left,String[] right)
	throws LineTooLongException,TooManyLinesException{
		String[] head = reverseLines(commonPrefix(left,right));
		String[] tail = reverseLines(commonSuffix(head.length,left,right));
		// The shared lines at the front of the reversed arrays are skipped by starting at
		// head.length, and those at the back by shortening the slice.
		String[] a = new String[left.length-tail.length-head.length];
		for(int i=0;i<a.length;i++){
			a[i] = left[head.length+i];
		}
		String[] b = new String[right.length-tail.length-head.length];
		for(int i=0;i<b.length;i++){
			b[i] = right[head.length+i];
		}

		char[][] lcs = computeLcsTable(a,b);
		// tail holds the shared beginning of the original text and head the shared ending. Passing
		// them in this order makes them the first and last rows.
		buildMergedLines(tail,head,lcs,a,b,a.length,b.length);
	}
	/**
	 * Collects lines equal at the same index, stopping at the first mismatch or at the end of the
	 * shorter array.
	 */
	private String[] commonPrefix(String[] left,String[] right){
		ArrayList prefix=new ArrayList();
		for(int i=0;i<left.length;i++){
			if(i<right.length){
				if(left[i].equals(right[i]))prefix.add(left[i]);
				else break;
			}else{
				break;
			}
		}
		String prefStrings[]=new String[prefix.size()];
		for(int i=0;i<prefix.size();i++){
			prefStrings[i] = (String)prefix.get(i);
		}
		return prefStrings;
	}
	/**
	 * Compares from both ends but never reaches the first lenPrefix lines, so suffix and prefix
	 * cannot overlap. Example: equal arrays [p,q] give a prefix of 2 and an empty suffix.
	 * Insertion at index 0 keeps array order.
	 */
	private String[] commonSuffix(int lenPrefix,String[] left,String[] right){
		ArrayList suffix=new ArrayList();
		for(int i=0+0;i<(left.length-lenPrefix);i++){
			if(i<(right.length-lenPrefix)){
				if(left[left.length-1-i].equals(right[right.length-1-i]))
						suffix.add(0,left[left.length-1-i]);
				else break;
			}else{
				break;
			}
		}
		String suffStrings[]=new String[suffix.size()];
		for(int i=0;i<suffix.size();i++){
			suffStrings[i] = (String)suffix.get(i);
		}
		return suffStrings;
	}
	public String[] getLeftLines(){
		return leftLines;
	}
	public String[] getRightLines(){
		return rightLines;
	}
	/**
	 * Returns TYPE_UNKNOWN for an empty result or any index outside it.
	 */
	public int getLineType(int lineNumber){
		if(lineTypes==null || lineTypes.length==0)return TYPE_UNKNOWN;
		if(lineNumber>=0 && lineNumber<lineTypes.length){
			return lineTypes[lineNumber];
		}else{
			return TYPE_UNKNOWN;
		}
	}
}
