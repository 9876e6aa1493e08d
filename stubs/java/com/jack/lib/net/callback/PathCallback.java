/* Stand-in for the app maker's com.jack library (not served by any registry): a request callback that stores the response body in a file and receives that file's path. */
package com.jack.lib.net.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.jack.utils.Trace;

public abstract class PathCallback extends AbstractCallback<String> {

	private String filePath;

	public PathCallback setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	/** Writes to a side file first and renames it, so the path only ever holds a complete body. */
	@Override
	protected String convert(byte[] body) throws IOException {
		if (filePath == null) {
			throw new IOException("PathCallback: no file path set");
		}
		File target = new File(filePath);
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("cannot create directory " + parent);
		}
		File part = new File(filePath + ".part");
		FileOutputStream out = new FileOutputStream(part);
		try {
			if (body != null) {
				out.write(body);
			}
			out.getFD().sync();
		} finally {
			out.close();
		}
		if (target.exists() && !target.delete()) {
			part.delete();
			throw new IOException("cannot replace " + target);
		}
		if (!part.renameTo(target)) {
			part.delete();
			throw new IOException("cannot rename " + part + " to " + target);
		}
		Trace.d("PathCallback: saved " + (body == null ? 0 : body.length) + " bytes to " + filePath);
		return filePath;
	}
}
