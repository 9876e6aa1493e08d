/*
 * Static file helpers that accept null or blank paths, plus the shared path of the recording
 * directory.
 */
package com.welvivel.jiesihuo.msg.tool;

import com.jack.utils.Trace;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 语音缓存目录(以"/"结尾)；JieSiHuoApplication.onCreate 设为 getFilesDir() + "/record/"
	 */
	public static String RECORD_PATH = System.getProperty("java.io.tmpdir")
			+ "/jiesihuo/record/";

	/**
	 * 文件是否存在
	 */
	public static boolean isFileExist(String path) {
		if (path == null || path.trim().length() <= 0) {
			return false;
		}
		return new File(path).exists();
	}

	/**
	 * 创建目录(含上级目录)
	 */
	public static void createDir(String path) {
		if (path == null || path.trim().length() <= 0) {
			return;
		}
		File dir = new File(path);
		if (!dir.exists()) {
			// A failed mkdirs is only logged; callers get no error and must check that the
			// directory exists themselves.
			boolean result = dir.mkdirs();
			Trace.d("createDir " + path + " :" + result);
		}
	}
}
