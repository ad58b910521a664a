package ej.util.filemanager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps named files in logical directories. The levels of a directory path are split by
 * {@link java.io.File#pathSeparatorChar}.
 */
public interface FilesManager {

	/**
	 * Prepares the storage; called before any other method.
	 */
	void initialize() throws IOException;

	/**
	 * Releases the storage.
	 */
	void shutdown() throws IOException;

	/**
	 * Writes the file <code>name</code> in <code>dirPath</code>, creating the directory and replacing an old file.
	 */
	void write(String dirPath, String name, InputStream contents) throws IOException;

	/**
	 * Renames the file <code>src</code> of <code>dirPath</code> to <code>dst</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             if <code>src</code> does not exist.
	 */
	void move(String dirPath, String src, String dst) throws IOException;

	/**
	 * Tells whether the file <code>name</code> exists in <code>dirPath</code>.
	 */
	boolean exists(String dirPath, String name) throws IOException;

	/**
	 * Opens the file <code>name</code> of <code>dirPath</code>.
	 * 
	 * @return its contents, or <code>null</code> if it is missing.
	 */
	InputStream read(String dirPath, String name);

	/**
	 * Deletes the file <code>name</code> of <code>dirPath</code>.
	 * 
	 * @return whether it was deleted.
	 * @throws IllegalArgumentException
	 *             if it does not exist.
	 */
	boolean delete(String dirPath, String name);

	/**
	 * Lists the names in <code>dirPath</code>.
	 * 
	 * @return the names, empty if the directory is missing.
	 */
	String[] list(String dirPath) throws IOException;

	/**
	 * Removes every file and directory of the storage, which stays usable.
	 */
	void clear() throws IOException;
}
