/*
 * Copies an InputStream into an OutputStream or a file and returns the number of bytes copied.
 * Both streams are always closed at the end, including on failure, so the caller must not reuse
 * them. The file variant opens a buffered file stream and hands it to the stream variant.
 */
package com.talletia.zdm.util;

import com.talletia.zdm.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * io工具类
 */
public abstract class StreamUtil {
	
	/**
	 * 将inputStream内容拷贝到文件outFile里
	 * @param inputStream
	 * @param outFile
	 * @return 拷贝的字节数
	 * @throws IOException
	 */
	public static int copy(InputStream inputStream, File outFile) throws IOException{
		// A null argument throws IllegalArgumentException before any file is opened.
		Assert.assertRequired( inputStream, "No InputStream specified");
		Assert.assertRequired( outFile ,"No OutputFile specified");
		
		Logger.infoTagged("copy(InputStream in, File outFile)", "inputStream = " + inputStream + " outFile = " + outFile);
		
		// The FileOutputStream creates or truncates outFile; the copy below closes it.
		return copy(inputStream, new BufferedOutputStream(new FileOutputStream(outFile)));
	}
	
	/**
	 * 将InputStream里的内容拷贝到OutputStream里
	 * @param in:被拷贝的内容
	 * @param out:目标
	 * @return 拷贝的字节数
	 * @throws IOException
	 */
	public static int copy(InputStream in, OutputStream out)
			throws IOException {
		Assert.assertRequired(in, "No InputStream specified");
		Assert.assertRequired(out, "No OutputStream specified");
		
		Logger.infoTagged("copy(InputStream in, OutputStream out)", "InputStream = " + in + "outPutStream = " + out);

		try {
			int byteCount = 0;
			byte[] buffer = new byte[4096];
			int bytesRead = -1;
			// Reads up to 4096 bytes at a time until read returns -1, writing only the bytes
			// actually read.
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				byteCount += bytesRead;
			}
			out.flush();
			return byteCount;
		} finally {
			// Both streams are closed even when the copy throws. Close errors are logged rather
			// than thrown, so they never hide the original exception.
			try {
				in.close();
			} catch (IOException ex) {
				Logger.errorTaggedWithThrowable("copy(InputStream in, OutputStream out)", "in cannotclose! ", ex);
			}
			try {
				out.close();
			} catch (IOException ex) {
				Logger.errorTaggedWithThrowable("copy(InputStream in, OutputStream out)", "out cannotclose! ", ex);
			}
		}
	}
}
