/*
 * Two file helpers: one copies a bundled asset into a directory under the same name, the other
 * picks a free name by adding a counter before the extension. They don't call each other, so a
 * copy replaces any file of that name unless the caller first passes the target through
 * processDuplicateFile.
 */
package com.solririo.browningtrailcam.defenderapp.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Returns null if the asset can't be opened. A failure after the File is made still returns
     * that File, which may then hold only part of the data.
     */
    public static File copyFileFromAssets(Context context, String filename, String destinationPath) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File file = null;

        try {
            bis = new BufferedInputStream(context.getAssets().open(filename));
            file = new File(destinationPath, filename);
            bos = new BufferedOutputStream(new FileOutputStream(file));

            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[8192];
            int len = bis.read(buf);
            while(len != -1) {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return file;
    }

    /**
     * 处理重复的文件，比如有重名文件A.txt，那么就修改为A(1).txt
     * @param oldFile 原始文件
     * @return 新文件
     */
    public static File processDuplicateFile(File oldFile) {
        File newFile = oldFile;
        if (newFile.exists()) {

            String name = newFile.getName();
            String filePre = "";
            String fileSuf = "";

            // A dot at index 0, as in ".nomedia", leaves the base empty and the whole name as the
            // suffix, giving "(1).nomedia".
            int spot = name.lastIndexOf(".");

            if (spot > 0) {
                filePre = name.substring(0, spot);
            } else if (spot < 0) {
                filePre = name;
            }

            if (spot >= 0) {
                fileSuf = name.substring(spot);
            }

            int index = 1;
            // Counts up from 1 until a free name is found, so with A.txt and A(1).txt both present
            // the result is A(2).txt. The counter is always added to the original base, never to
            // an earlier candidate.
            while (newFile.exists()) {
                String pathStr = newFile.getParent();
                newFile = new File(pathStr, filePre + "(" + index + ")" + fileSuf);
                index++;
            }
        }

        return newFile;
    }
}
