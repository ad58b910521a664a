/*
 * Stores named files under a root directory on the host file system, with each caller's directory
 * path mapped to a subdirectory of that root. initialize must run first, since it creates the root
 * and the "tmp" subdirectory where write stages content. write copies the input stream into a
 * temporary file through one shared buffer, then deletes any existing target and renames the
 * temporary file into place. The other operations resolve paths the same way through
 * getParentDirectory.
 */
package ej.util.filemanager.fs;

import ej.bon.Immortals;
import ej.util.filemanager.FilesManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * The most simple {@link FilesManager} implementation using the LocalFileSystem of the host.
 */
public class LocalFilesManager implements FilesManager {

	private static final String PREFIX = "store";
	private static final boolean DEBUG = true;
	/**
	 * Bytes read from the input stream in each copy step of write.
	 */
	private static final int EXCHANGES_BUFFER_SIZE = 2048;
	private static final Logger LOGGER = Logger.getLogger(LocalFilesManager.class.getName());
	private static final String[] EMPTY = new String[0];
	private final File root;
	private final File tmpDir;
	/**
	 * One buffer reused by every write call, which is why write is synchronized.
	 */
	private final byte[] bytes;
	/**
	 * Taken from the overridable getFileSeparator while the constructor runs.
	 */
	private final char fileSeparator;

	/**
	 * Creates a {@link LocalFilesManager} using the directory given by the "storage.files.root" property, or the
	 * relative directory "storage" by default.
	 */
	public LocalFilesManager() {
		// The default "storage" is relative, so it resolves against the process working directory.
		this.root = new File(System.getProperty("storage.files.root", "storage"));
		this.tmpDir = new File(this.root, "tmp");
		this.fileSeparator = getFileSeparator();
		this.bytes = createExchangeBuffer();
	}

	@Override
	public void initialize() throws IOException {
		LOGGER.finer("LocalFilesManager.initialize(): start");

		// Check root; create if it doesn't exist
		if (this.root.exists() && !this.root.isDirectory()) {
			throw new IOException("The specified root directory '" + this.root + "' is not a directory.");
		} else { // root does not exist or is a directory
			// mkdirs also creates missing parent directories, and a failed call throws rather than
			// leaving the root absent.
			if (!this.root.exists() && !this.root.mkdirs()) {
				throw new IOException("Cannot create the root directory");
			}
		}

		// Check tmp; create if it doesn't exist
		if (this.tmpDir.exists() && !this.tmpDir.isDirectory()) {
			throw new IOException("The specified root directory '" + this.tmpDir + "' is not a directory.");
		} else { // tmp does not exist or is a directory
			if (!this.tmpDir.exists() && !this.tmpDir.mkdirs()) {
				throw new IOException("Cannot create the tmp directory");
			}
		}
		
		LOGGER.finer("LocalFilesManager.initialize(): end");
	}

	/**
	 * Creates a file exchange byte buffer using {@link Immortals#setImmortal(Object)}.
	 * 
	 * @return the {@link Immortals#setImmortal(Object) immortal} byte array, never <code>null</code>.
	 */
	protected byte[] createExchangeBuffer() {
		return (byte[]) Immortals.setImmortal(new byte[EXCHANGES_BUFFER_SIZE]);
	}

	@Override
	public void shutdown() throws IOException {
	}

	@Override
	public synchronized void write(String dirPath, String name, InputStream contents) throws IOException {
		if (DEBUG) {
			LOGGER.finer("Attempting to write " + dirPath + File.pathSeparator + name);
		}

		// Create directory
		File parentDirectory = getParentDirectory(dirPath);
		if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
			throw new IOException("Cannot create parent directories");
		}

		// Create temporary file
		File tmpFile = File.createTempFile(PREFIX, name, tmpDir);

		// Copy IN to TMP
		try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
			// Reads until -1 signals end of stream; contents is not closed here, so the caller
			// keeps ownership of it.
			int r = contents.read(this.bytes);
			while (r != -1) {
				fos.write(this.bytes, 0, r);
				r = contents.read(this.bytes);
			}
		} catch (IOException e) {
			// Removes the partial temporary file before rethrowing, so failed copies leave nothing
			// in tmp.
			tmpFile.delete();
			throw e;
		}

		// Replace file with TMP
		File file = new File(parentDirectory, name);
		// The old file is removed first because File.renameTo over an existing destination is
		// platform-dependent; until the rename succeeds, the target is absent.
		if (file.exists() && !file.delete()) {
			tmpFile.delete();
			throw new IOException("Unable to write '" + name + "'");
		}
		if (!tmpFile.renameTo(file)) {
			tmpFile.delete();
			throw new IOException("Unable to write '" + name + "'");
		}

		if (DEBUG) {
			LOGGER.finer(file + " has been written.");
		}
	}

	@Override
	public void move(String dirPath, String src, String dst) throws IOException {
		if (DEBUG) {
			LOGGER.finer("Attempting to move " + dirPath + File.pathSeparator + src + " to " + dirPath + File.pathSeparator + dst);
		}

		// Check source
		File srcFile = new File(getParentDirectory(dirPath), src);
		if (!srcFile.exists()) {
			// A missing source throws an unchecked exception, while a failed rename throws
			// IOException.
			throw new IllegalArgumentException(src + " does not exist.");
		}

		// Destination file
		File dstFile = new File(getParentDirectory(dirPath), dst);

		// Attempt to rename file
		if (!srcFile.renameTo(dstFile)) {
			throw new IOException("Cannot move '" + src + "' to '" + dst + "'.");
		}

		if (DEBUG) {
			LOGGER.finer(srcFile + " moved to " + dstFile);
		}
	}

	@Override
	public boolean exists(String dirPath, String name) throws IOException {
		File file = new File(getParentDirectory(dirPath), name);
		boolean ret = file.exists();
		if (DEBUG) {
			LOGGER.finer("Does " + file + " exist? " + ret);
		}
		return ret;
	}

	@Override
	public InputStream read(String dirPath, String name) {
		try {
			File file = new File(getParentDirectory(dirPath), name);
			if (DEBUG) {
				LOGGER.finer("Opening " + dirPath + File.pathSeparator + name);
			}
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// A file that is missing or cannot be opened returns null instead of throwing, so
			// callers must check the result.
			return null;
		}
	}

	@Override
	public boolean delete(String dirPath, String name) {
		if (DEBUG) {
			LOGGER.finer("Attempting to remove " + dirPath + File.pathSeparator + name);
		}
		File file = new File(getParentDirectory(dirPath), name);
		// A missing file throws rather than returning false; false comes only from a failed
		// File.delete.
		if(!file.exists()){
			LOGGER.finer(file + " cannot be deleted.");
			throw new IllegalArgumentException(file + " does not exist.");
		}
		boolean ret = file.delete();
		if (DEBUG) {
			LOGGER.finer(file + " removed? " + ret);
		}
		return ret;
	} 

	@Override
	public String[] list(String dirPath) throws IOException {
		if (DEBUG) {
			LOGGER.finer("Listing file of" + dirPath);
		}
		String[] list = getParentDirectory(dirPath).list();
		// File.list returns null for a missing path, a non-directory or an I/O error; each case
		// yields the shared empty array.
		return (list != null) ? list : EMPTY;
	}

	@Override
	public synchronized void clear() throws IOException {
		if(root.exists() && root.isDirectory()) {
			// Deletes everything inside the root but not the root itself, and initialize then
			// recreates tmp.
			clear(root);
		}
		initialize();
	}

	private void clear(File dir) throws IOException {
		// Children go first because a non-empty directory cannot be deleted.
		for(File file: dir.listFiles()) {
			if(file.isDirectory())
				clear(file);
			if(!file.delete())
				throw new IOException("Cannot delete " + file);
		}
	}
	
	private File getParentDirectory(String dirPath) {
		// With ':' as the path separator and '/' as the file separator, "a:b" resolves to
		// root/a/b.
		return new File(this.root, dirPath.replace(File.pathSeparatorChar, fileSeparator));
	}

	/**
	 * Subclasses may override this, but it is called from the constructor before their own fields
	 * are set.
	 */
	protected char getFileSeparator() {
		return File.separatorChar;
	}
}
