/*
 * Each test runs against a new LocalFilesManager rooted at a "store" folder inside a JUnit
 * temporary folder. The root is handed over through the storage.files.root system property before
 * the manager is built and initialized, and the property is removed after shutdown. The tests
 * check results through the FilesManager interface and, where needed, directly on disk. After both
 * successful and failing writes, they expect the root's "tmp" subfolder to be empty. Two helpers
 * write and read UTF-8 strings under the two-level DIR.
 */
package ej.util.filemanager.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ej.util.filemanager.FilesManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the jobs of {@link LocalFilesManager}, used as a {@link FilesManager} under a temporary root.
 */
public class LocalFilesManagerTest {

	/**
	 * Because the levels are split on the path separator, the tests expect nested folders a/b on
	 * disk under the root.
	 */
	private static final String DIR = "a" + File.pathSeparator + "b";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File root;
	private FilesManager files;

	@Before
	public void setUp() throws IOException {
		this.root = new File(this.folder.getRoot(), "store");
		// The property must be set before construction. tearDown clears it so the value does not
		// leak into other tests in the same JVM.
		System.setProperty("storage.files.root", this.root.getPath());
		this.files = new LocalFilesManager();
		this.files.initialize();
	}

	@After
	public void tearDown() throws IOException {
		this.files.shutdown();
		System.clearProperty("storage.files.root");
	}

	@Test
	public void initializeMakesRootAndTmp() {
		assertTrue(new File(this.root, "tmp").isDirectory());
	}

	@Test(expected = IOException.class)
	public void initializeRefusesPlainFileRoot() throws IOException {
		// This points the root at an existing plain file, and initialize must refuse it with an
		// IOException. The manager from setUp is still shut down in tearDown.
		System.setProperty("storage.files.root", this.folder.newFile().getPath());
		new LocalFilesManager().initialize();
	}

	@Test
	public void writeReplacesFileUnderNestedPath() throws IOException {
		write("name", "first");
		write("name", "second");
		assertEquals("second", read("name"));
		assertTrue(new File(this.root, "a/b/name").isFile());
		// An empty tmp folder after two writes to the same name shows that replacing a file leaves
		// no staging file behind.
		assertEquals(0, new File(this.root, "tmp").list().length);
	}

	@Test
	public void failedWriteLeavesNoFile() throws IOException {
		final IOException failure = new IOException("broken");
		// This stream fails on its first read, so write receives no bytes. The test expects the
		// very same exception instance to propagate, with no file created.
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw failure;
			}
		};
		try {
			this.files.write(DIR, "name", broken);
			fail();
		} catch (IOException e) {
			assertSame(failure, e);
		}
		assertFalse(this.files.exists(DIR, "name"));
		assertEquals(0, new File(this.root, "tmp").list().length);
	}

	@Test
	public void readOfMissingFileIsNull() {
		assertNull(this.files.read(DIR, "missing"));
	}

	@Test
	public void existsTellsWrittenFromMissing() throws IOException {
		write("name", "x");
		assertTrue(this.files.exists(DIR, "name"));
		assertFalse(this.files.exists(DIR, "missing"));
	}

	@Test
	public void moveRenames() throws IOException {
		write("old", "x");
		this.files.move(DIR, "old", "new");
		assertFalse(this.files.exists(DIR, "old"));
		assertEquals("x", read("new"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void moveOfMissingSourceIsRefused() throws IOException {
		this.files.move(DIR, "missing", "new");
	}

	@Test
	public void deleteRemovesFile() throws IOException {
		write("name", "x");
		assertTrue(this.files.delete(DIR, "name"));
		assertFalse(this.files.exists(DIR, "name"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void deleteOfMissingFileIsRefused() {
		this.files.delete(DIR, "missing");
	}

	@Test
	public void listGivesNamesAndEmptyForMissingDirectory() throws IOException {
		write("x", "1");
		write("y", "2");
		String[] names = this.files.list(DIR);
		// The interface fixes no listing order, so the names are sorted before comparing.
		Arrays.sort(names);
		assertArrayEquals(new String[] { "x", "y" }, names);
		// A directory that was never written yields an empty array rather than null or an
		// exception.
		assertEquals(0, this.files.list("missing").length);
	}

	@Test
	public void clearEmptiesStoreThatStillWorks() throws IOException {
		write("name", "x");
		this.files.clear();
		// Only the top folder is checked, since clear must remove directories as well as files.
		// The write that follows shows the store is still usable.
		assertFalse(new File(this.root, "a").exists());
		write("name", "y");
		assertEquals("y", read("name"));
	}

	private void write(String name, String contents) throws IOException {
		this.files.write(DIR, name, new ByteArrayInputStream(contents.getBytes("UTF-8")));
	}

	private String read(String name) throws IOException {
		try (InputStream in = this.files.read(DIR, name); Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").next();
		}
	}
}
