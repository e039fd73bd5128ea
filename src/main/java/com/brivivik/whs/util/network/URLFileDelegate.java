/*
 * Writes the byte buffer inherited from the data delegate to disk, either directly to the target
 * file or through a temporary file that is then renamed onto the target.
 */
package com.brivivik.whs.util.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public class URLFileDelegate extends URLDataDelegate {

	public URLFileDelegate(IURLResponseDelegate delegate) {
		super(delegate);
	}

	public URLFileDelegate(IURLResponseDelegate delegate,
			List<NameValuePair> headerValuePairs) {
		super(delegate, headerValuePairs);
	}
	
	/**
	 * With a temp file the result is what renameTo reports, so false leaves the data in the temp
	 * file; the existing target is deleted first because renameTo may not overwrite an existing
	 * file on every platform.
	 */
	public boolean saveBufferAs(File tempFile, File finalFile) throws IOException {
		if (tempFile != null) {
			saveAs(tempFile);
			if (finalFile.exists()) {
				finalFile.delete();
			}
			return tempFile.renameTo(finalFile);
		} else {
			saveAs(finalFile);
			return true;
		}
	}
	
	private void saveAs(File file) throws IOException {
		OutputStream outstream = new FileOutputStream(file);
		try {
			outstream.write(getBuffer());
			outstream.flush();
		} finally {
			outstream.close();
		}
	}
}
