/*
 * Walks a LocalFilesManager through its whole life cycle and prints each result: it initializes,
 * writes two files into a two-level directory, then lists, reads, moves, deletes, checks
 * existence, clears and shuts down.
 */
import ej.util.filemanager.FilesManager;
import ej.util.filemanager.fs.LocalFilesManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Shows a caller's use of a {@link LocalFilesManager}, in the folder given by "storage.files.root" ("storage" by
 * default).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		FilesManager files = new LocalFilesManager();
		files.initialize();
		// The two levels are joined with File.pathSeparator, the character FilesManager splits
		// directory paths on, so on Unix this is "notes:2026".
		String dir = "notes" + File.pathSeparator + "2026";
		files.write(dir, "a.txt", new ByteArrayInputStream("hello".getBytes("UTF-8")));
		files.write(dir, "b.txt", new ByteArrayInputStream("world".getBytes("UTF-8")));
		System.out.println("list: " + Arrays.toString(files.list(dir)));
		try (InputStream in = files.read(dir, "a.txt"); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// stream as one token.
			System.out.println("read a.txt: " + s.useDelimiter("\\A").next());
		}
		files.move(dir, "b.txt", "c.txt");
		System.out.println("after move: " + Arrays.toString(files.list(dir)));
		// The FilesManager contract makes delete throw IllegalArgumentException for a missing
		// file, so this call relies on a.txt having been written above.
		System.out.println("delete a.txt: " + files.delete(dir, "a.txt"));
		System.out.println("exists a.txt: " + files.exists(dir, "a.txt") + ", c.txt: " + files.exists(dir, "c.txt"));
		files.clear();
		System.out.println("after clear: " + Arrays.toString(files.list(dir)));
		files.shutdown();
	}
}
