/*
 * Starts LongCubeBackup.exe through the Windows cmd start command and returns at once; an
 * IOException from the launch is caught and ignored.
 */
package com.solnorel.application.longcube.localbackup;

import java.io.IOException;

public class BackupApplicationStarter {

    public BackupApplicationStarter() {}
    
    public static void main(String[] args) {
    	try {
        	Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "LongCubeBackup.exe"});
    	} catch (IOException e) {
    	}
    }
}
