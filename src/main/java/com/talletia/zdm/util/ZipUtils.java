/*
 * Extracts every entry of a zip archive into a target directory, reading through a buffered
 * ZipInputStream and writing each file through its own buffered output stream. Each entry name is
 * resolved against the target directory, and a name whose canonical path falls outside that
 * directory aborts the whole run. Missing parent folders are created first, and directory entries
 * only create folders. Files written before a failure stay on disk.
 */
package com.talletia.zdm.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压缩工具类
 */
public class ZipUtils {
    private static String testPath = "/test";

    /**
     * Never throws. Returns true once every entry is written, and false when the zip can't be read
     * or an entry fails, which ends the extraction; the failure is printed.
     */
    public static boolean unzip(String zipFilePath, String unzipDir)
    {
        InputStream in = null;
        ZipInputStream zin = null;
        // Used both as the read chunk size and as the BufferedOutputStream capacity, so entry data
        // is copied in blocks of up to 100000 bytes.
        int buffer = 100000;
        try
        {
            in = new FileInputStream(zipFilePath);
            BufferedInputStream bin = new BufferedInputStream(in);
            zin = new ZipInputStream(bin);
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null)
            {
                // A failing entry ends the extraction.
                try
                {
                    byte[] out = new byte[buffer];
                    String name = e.getName();
                    File file;
                    // Avoids a doubled separator when the target directory already ends in '/'.
                    if (unzipDir.endsWith("/"))
                    {
                        file = new File(unzipDir + name);
                    }
                    else
                    {
                        file = new File(unzipDir + "/" + name);
                    }
                    // 防止条目路径跳出解压目录
                    String dirPath = new File(unzipDir).getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    // Canonical paths resolve '..' and symbolic links. With target /a, an entry
                    // '../x' resolves to /x, which neither equals /a nor starts with '/a/', so it
                    // is rejected. The added separator also stops /ab from passing as a path
                    // inside /a.
                    if(!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)){
                        throw new Exception("zip file has SecurityException");
                    }
                    // Parent folders are created before the directory check, so a nested directory
                    // entry such as 'd/e/' also gets 'd' when it is missing.
                    File folder = new File(file.getParent());
                    if (!folder.exists())
                    {
                        folder.mkdirs();
                    }

                    if (e.isDirectory())
                    {
                        file.mkdirs();
                        continue;
                    }

                    FileOutputStream fout = new FileOutputStream(file);
                    BufferedOutputStream bout = new BufferedOutputStream(fout, buffer);
                    try
                    {
                        int bSize;
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // end of the archive, so this loop copies exactly one entry.
                        while ((bSize = zin.read(out, 0, buffer)) != -1)
                        {
                            bout.write(out, 0, bSize);
                        }
                        bout.flush();
                    }
                    finally
                    {
                        // Closing the buffered stream also closes the FileOutputStream under it,
                        // even when a write throws.
                        bout.close();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    return false;
                }
            }
            zin.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                // Closing zin also closes bin and in beneath it. in is closed directly only when
                // opening the file succeeded but building the zip stream did not.
                if (zin != null)
                {
                    zin.close();
                }
                else if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

}
