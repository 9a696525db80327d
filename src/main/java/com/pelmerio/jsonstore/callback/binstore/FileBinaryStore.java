package com.pelmerio.jsonstore.callback.binstore;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.jsonstore.Attachment;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.callback.BinaryStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Simple implementation of a {@link BinaryStore} that writes files in a simple directory.
 * <p>
 * This binary store can be a good example on how to simply implement a {@link BinaryStore}.
 * </p>
 */
public class FileBinaryStore implements BinaryStore {

	/**
	 * Shared by every instance and incremented while holding the class lock, so concurrent calls
	 * read distinct values.
	 */
	private static int cpt = 0;
	private String nextId() {
		 long now = System.currentTimeMillis()*256;
		 // Shifting the millisecond time left by 8 bits leaves the low byte for a counter, so up
		 // to 256 ids per millisecond differ; for example 1000*256 + 3 gives "3e803".
		 synchronized (FileBinaryStore.class) {
			 return Long.toString(now+(cpt++%256), 16); 
		 }
	}
	
	private File baseDirectory;
	
	public FileBinaryStore(File baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	/**
	 * Gets the base directory for the store.
	 * @return a file
	 */
	public File getBaseDirectory() {
		return baseDirectory;
	}
	
	@Override
    public boolean read(Attachment att, OutputStream os) throws JsonException {
        // Get the file for the attachment. The bin key is just the name of the file
        File file = new File(getBaseDirectory(), att.getBinKey());
        // A missing file returns false instead of throwing, so callers can tell an absent binary
        // from an I/O error.
        if (file.exists()) {
        	try {
            	InputStream is = new FileInputStream(file);
            	try {
            		StreamUtil.copyStream(is, os);
            	} finally {
            		StreamUtil.close(is);
            	}
            	return true;
        	} catch (IOException ex) {
        		throw new JsonDBException(ex);
        	}
        }
        return false;        
    }
	
	@Override
	public String create(Attachment att, Content content) throws JsonException {
        // We create a new file name
		String binKey = newFileName(att);
		return saveFile(att, binKey, content);
	}

	@Override
	public String update(Attachment att, Content content) throws JsonException {
        // We just reuse the old file name
		String binKey = att.getBinKey();
		return saveFile(att, binKey, content);
	}

	private String saveFile(Attachment att, String binKey, Content content) throws JsonException {
        // Make sure that the base directory is created
		if(!getBaseDirectory().exists()) {
			getBaseDirectory().mkdirs();
		}

		// Save the file
		File file = new File(getBaseDirectory(), binKey);
		try {
			// Opening the stream truncates any existing file, so update replaces the old content
			// in place under the same bin key.
			FileOutputStream os = new FileOutputStream(file);
			try {
				content.copyTo(os);
				// And returns the new bin key
				return binKey;
			} finally {
				StreamUtil.close(os);
			}
		} catch (IOException ex) {
			throw new JsonDBException(ex);
		}
	}
	
	@Override
	public void delete(Attachment att) throws JsonException {
        // Delete the file for the attachment
		File file = new File(getBaseDirectory(), att.getBinKey());
		// The boolean result is ignored, so deleting a missing file is silently accepted.
		file.delete();
	}

	/**
	 * Builds "att_" + hex id + "_" + sanitized name. The id comes first so that two attachments
	 * with the same name get different files.
	 */
	private String newFileName(Attachment att) throws JsonException {
		StringBuilder b = new StringBuilder();
		b.append("att_");
		b.append(nextId());
		b.append("_");
		appendName(b, att.getName());
		return b.toString();
	}
 
	private void appendName(StringBuilder b, String name) {
		int length = name.length();
		for (int i=0; i<length; i++) {
			char c = name.charAt(i);
			// Any character other than a letter, digit, '_' or '.' becomes '_', so "a b/c.txt"
			// becomes "a_b_c.txt"; '.' is kept so the extension stays in place.
			if (!Character.isLetterOrDigit(c) && (c != '_') && (c != '.')) {
				b.append('_');
			} else {
				b.append(c);
			}
		}
	}
}
