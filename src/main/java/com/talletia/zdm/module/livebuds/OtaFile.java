/*
 * Classifies an extracted image by file name. Only names with the fixed FILE_START prefix count,
 * and the suffix then selects right, left or neither, with case-sensitive matching.
 */
package com.talletia.zdm.module.livebuds;

import com.talletia.zdm.util.LogUtil;

public class OtaFile {

	public static final int NONE_UPDATE_FILE = -1;
	public static final int RIGHT_UPDATE_FILE = 0;
	public static final int LEFT_UPDATE_FILE = 1;
	private static final String FILE_START = "eb66g_2300hp3_v";
	private static final String RIGHT_END = "_app_r.bin";
	private static final String LEFT_END = "_app_l.bin";
	
	/**
	 * Example: a name with the prefix that ends in _app_l.bin gives LEFT_UPDATE_FILE (1); the
	 * prefix with any other ending gives NONE_UPDATE_FILE.
	 */
	public static int getUpdateFileBelong(String updateFile){
		LogUtil.logDebug("kkkkk name: " + updateFile);
		int ret = NONE_UPDATE_FILE;
		if(updateFile.startsWith(FILE_START)){
			if(updateFile.endsWith(RIGHT_END)){
				ret = RIGHT_UPDATE_FILE;
			}else if(updateFile.endsWith(LEFT_END)){
				ret = LEFT_UPDATE_FILE;
			}
		}
		
		return ret;
	}
}
