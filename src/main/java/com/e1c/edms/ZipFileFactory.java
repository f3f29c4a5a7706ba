package com.e1c.edms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

/**
 * Wrapper so charset-aware ZipFile, available from API 24, is only touched behind a version check;
 * prepare does nothing.
 */
final public class ZipFileFactory {
    public static void prepare(){

    }
    public static ZipFile open(File file, Charset charset) throws IOException {
        return new ZipFile(file,charset);
    }
}
