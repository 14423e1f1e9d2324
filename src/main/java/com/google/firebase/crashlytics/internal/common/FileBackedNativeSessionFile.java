package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Wraps one file: getStream() opens it, getReportsEndpointFilename() returns the identifier,
 * asFilePayload() packs its gzip-compressed bytes under fileName.
 */
class FileBackedNativeSessionFile implements NativeSessionFile {
  private final File file;
  private final String fileName;
  private final String identifier;

  FileBackedNativeSessionFile(String fileName, String identifier, File file) {
    this.fileName = fileName;
    this.identifier = identifier;
    this.file = file;
  }

  // Returns the gzip-compressed contents of the stream, or null if there is none or reading fails.
  private byte[] readGzipContents() {
    // A null stream from getStream() is allowed here; try-with-resources skips closing it.
    try (InputStream inputStream = getStream();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
      if (inputStream == null) {
        return null;
      }
      byte[] outputBuffer = new byte[8192];
      int readCount;
      // Stops when read returns -1 at end of stream.
      while ((readCount = inputStream.read(outputBuffer)) > 0) {
        gzipOutputStream.write(outputBuffer, 0, readCount);
      }
      // finish() writes the gzip trailer before the bytes are copied out, since closing happens
      // only after return.
      gzipOutputStream.finish();
      return byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public InputStream getStream() {
    // A missing path and a directory both give null instead of a stream.
    if (file.exists() && file.isFile()) {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException e) {
        return null;
      }
    }
    return null;
  }

  @Override
  public String getReportsEndpointFilename() {
    return identifier;
  }

  @Override
  public CrashlyticsReport.FilesPayload.File asFilePayload() {
    // Null here means no file or a read error, so no payload is built.
    byte[] bytes = readGzipContents();
    return bytes != null
        ? CrashlyticsReport.FilesPayload.File.builder().setContents(bytes).setFilename(fileName).build()
        : null;
  }
}
