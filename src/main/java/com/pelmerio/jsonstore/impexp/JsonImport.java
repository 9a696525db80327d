package com.pelmerio.jsonstore.impexp;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.buffers.ByteBlockBuffer;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.PathUtil;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.Content;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.util.io.content.AbstractContent;
import com.pelmerio.commons.util.io.content.ByteBufferContent;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.Session;
import com.pelmerio.jsonstore.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class that imports Documents from a ZIP archive.
 */
public class JsonImport extends JsonImportExport {

	/**
	 * Import source that contains the documents.
	 */
	public interface ImportSource {
		ZipFile createZipFile() throws JsonException;
	}

	/**
	 * Import source using a direct ZIP file.
	 */
	public static class ZipFileSource implements ImportSource {

		private ZipFile file;
		public ZipFileSource(ZipFile file) {
			this.file = file;
		}
		@Override
		public ZipFile createZipFile() throws JsonException {
			return file;
		}
	}

	/**
	 * Import source using a ZIP file.
	 */
	public static class FileSource implements ImportSource {

		private File file;
		public FileSource(File file) {
			this.file = file;
		}
		@Override
		public ZipFile createZipFile() throws JsonException {
			// Open the ZipFile
		    try {
				return new ZipFile(file);
		    } catch(Exception e) {
		    	throw new JsonDBException(e,"Error while opening ZipFile {0}",file.getPath());
		    }
		}
	}
	
	/**
	 * Construct a new {@link JsonImport} instance.
	 */
	public JsonImport(ZipFile source) {
		this(new ZipFileSource(source));
	}
	
	/**
	 * Construct a new {@link JsonImport} instance.
	 */
	public JsonImport(ImportSource source) {
		this.source = source;
		this.keepMetaData = true;
		this.commitThreshold = 100;
	}
	
	/**
	 * Return the number of saved documents before committing a transaction.
	 */
	public int getCommitThreshold() {
		return commitThreshold;
	}

	/**
	 * Set the number of saved documents before committing a transaction.
	 */
	public void setCommitThreshold(int commitThreshold) {
		this.commitThreshold = commitThreshold;
	}

	/**
	 * Test whether documents will been saved with their previous unid, creation
	 * and last modifications dates.
	 */
	public boolean isKeepMetaData() {
		return keepMetaData;
	}

	/**
	 * Set to true to restore the original metadata of the document.
	 */
	public void setKeepMetaData(boolean keepMetaData) {
		this.keepMetaData = keepMetaData;
	}

	/**
	 * @return the progress
	 */
	public TaskProgress getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(TaskProgress progress) {
		this.progress = progress;
	}

	/**
	 * Import documents of the database.
	 */
	public int importDocuments(Database database) throws JsonException {
		Session session = database.getSession();
		// Every failure, including cancellation, is rethrown wrapped in a JsonException.
		try {
			// 0 means no intermediate commit.
			int commitThreshold = getCommitThreshold();
			int count = 0;
	
			session.startTransaction();
			try {
				// Open the ZipFile
	    		final ZipFile zipFile = source.createZipFile();
	    		try {
			
				if(progress!=null) {
		    		progress.init("Importing documents",null);
		    	}
		    	if(progress!=null) {
		        	// The estimate counts every entry whose name ends with the content file name.
		        	// The import loop matches on the exact last path segment.
		        	int estimated = countDocuments(zipFile);
		    		progress.beginTask(estimated,"Importing documents");
		    	}
			
				// Enumerate its entries
				int idx = 0;
				Enumeration<? extends ZipEntry> en = zipFile.entries();
				while(en.hasMoreElements()) {
					ZipEntry ze = en.nextElement();
					// Check the entries path
					String path = ze.getName();
					String name = PathUtil.getName(path, '/');
					// Only content files drive the import. Attachment and .meta entries are
					// reached through the folder of their document.
					if(name.equals(JSON_FILE_NAME)) {
						idx++;
						if(progress!=null && idx%15==0) {
							boolean cancel =  progress.updateTask(idx, null);
							if(cancel) {
								throw new JsonDBException(null,"Import task cancelled");
							}
						}
						// With the default threshold of 100, an intermediate commit happens before
						// documents 100, 200 and so on. A threshold of 0 or less disables it.
						if(commitThreshold>0 && (idx%commitThreshold)==0) {
							session.commitIntermediate();
						}
	
						// Read the JSON document
						Object json = readJson(zipFile, ze);
	
						// This is a real document
						String folder = path.substring(0, path.length()-name.length());
						
						// Collect the attachments
						List<String> files = findFiles(zipFile, folder);
						
						// Compute the store & unid
						String[] parts = StringUtil.splitString(folder, '/');
						// This assumes the folder has at least two segments, and a shallower entry
						// throws an index error. The parts are decoded with URLDecoder, not with
						// decodeFileName.
						Store store = database.getStore(URLDecoder.decode(parts[0],"utf-8"));
						String unid = URLDecoder.decode(parts[1],"utf-8");
		
						// Create the document
						Document doc = store.newDocument(unid);
						doc.setJson(json);
						int saveOptions = 0;
						// SAVE_FORCEMETA is set only when the JSON is an object, and it
						// keeps the saved unid and dates.
						if(keepMetaData && (json instanceof Map)) {
						    // Keep the original metadata
						    saveOptions |= Document.SAVE_FORCEMETA;
						}
						doc.save(saveOptions);
	                    
	                    // Import the attachments
	                    for(int i=0; i<files.size(); i++) {
	                        String attPath = files.get(i);
	                        String attName = PathUtil.getName(attPath);
	                        // Content and metadata files share the folder with the attachments, so
	                        // they are skipped here.
	                        if(attName.equals(JsonImportExport.JSON_FILE_NAME) || attName.endsWith(JsonImportExport.ATTMETA_FILE_EXT)) {
	                            continue;
	                        }
                    		String n = URLDecoder.decode(attName,"utf-8");
                            // A missing .meta entry yields null, and the MIME type is then guessed
                            // from the file name.
                            JsonObject attmeta = (JsonObject)readJson(zipFile, attPath+JsonImportExport.ATTMETA_FILE_EXT);
                            ZipEntry attEntry = zipFile.getEntry(attPath);
                            if(attEntry!=null) {
		                        try {
		                            String mimeType = null;
		                            if(attmeta!=null) {
		                                mimeType = attmeta.getString("mimeType");
		                            }
		                            if(StringUtil.isEmpty(mimeType)) {
		                                mimeType = AbstractContent.findMime(attPath);
		                            }
	                                ByteBlockBuffer bf = new ByteBlockBuffer();
	                                try {
	                                    bf.copyFrom(zipFile.getInputStream(attEntry));
	                                    Content ct = new ByteBufferContent(bf,mimeType);
	                                    doc.createAttachment(n, ct);
	                                    // The document is saved again after each attachment is
	                                    // added, with the same options as its first save.
	                                    doc.save(saveOptions);
	                                } finally {
	                                    StreamUtil.close(bf);
	                                }
		                        } catch(Exception e) {
		                        	// Keep going on attachment issues
		                        	Platform.log(e);
		                        }
                            }
	                    }
				
						// The transaction is committed after each document, which makes the
						// commitThreshold intermediate commits mostly redundant.
						session.commitTransaction();
	
						count++;
					}
				}
	    		} finally {
	    			if(source instanceof FileSource) {
	    				zipFile.close();
	    			}
	    		}
			} finally {
				session.endTransaction();
			}
		
			if(progress!=null) {
				progress.endTask(count, "Imported");
			}
			Platform.log("Imported {0} documents into database {1}",count,database.getId());
			return count;
		} catch(Exception e) {
			throw new JsonException(e,"Error in importDocuments()");
		}
	}
	
	protected int countDocuments(ZipFile zipFile) throws JsonException, IOException {
		int count = 0;
		Enumeration<? extends ZipEntry> en = zipFile.entries();
		while(en.hasMoreElements()) {
			ZipEntry ze = en.nextElement();

			// Check if is a content file
			String path = ze.getName();
			if(path.endsWith(JSON_FILE_NAME)) {
				count++;
			}
		}
		return count;
	}
	
	protected List<String> findFiles(ZipFile zipFile, String folder) throws JsonException, IOException {
		List<String> list = new ArrayList<String>();
		Enumeration<? extends ZipEntry> en = zipFile.entries();
		while(en.hasMoreElements()) {
			ZipEntry ze = en.nextElement();

			// Keep the files located in the folder
			String path = ze.getName();
			// A prefix match means a folder such as "s/u/" also matches "s/u2/..." when the unid
			// is a prefix of another. Directory entries are excluded.
			if(path.startsWith(folder) && !path.endsWith("/")) {
				list.add(path);
			}
		}
		return list;
	}
	
	
	protected Object readJson(ZipFile zipFile, ZipEntry ze) throws JsonException, IOException {
		InputStream is = zipFile.getInputStream(ze);
		return JsonJavaFactory.instance.fromJson(is);
	}

	protected Object readJson(ZipFile zipFile, String path) throws JsonException, IOException {
		ZipEntry ze = zipFile.getEntry(path);
		if(ze!=null) {
			return readJson(zipFile, ze);
		}
		// Returns null when the entry is absent, so the caller can treat the file as optional.
		return null;
	}
	

	private ImportSource source;
	private boolean keepMetaData;
	private int commitThreshold;
    private TaskProgress progress;
}
