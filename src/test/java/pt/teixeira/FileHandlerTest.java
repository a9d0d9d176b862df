/*
 * Tests FileHandler's ExternalMemory and ResourceFile helpers on Robolectric's external storage,
 * which @Before marks mounted for every test. The tests fix the empty results: a missing file
 * loads as an empty string, while line reads and folder listings give null, and so do both
 * resource readers for id 0. One test unmounts storage part way through to show which calls check
 * the storage state and which read the file anyway.
 */
package pt.teixeira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;


import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pt.teixeira.FileHandler.ExternalMemory;
import pt.teixeira.FileHandler.ResourceFile;

@RunWith(RobolectricTestRunner.class)
public class FileHandlerTest {

	@Before
	public void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void savedTextFileIsLoadedListedAndReadAsLines() {
		assertTrue(ExternalMemory.saveTextFile("BlueNotes", "old.txt", "first version"));
		// The second save replaces the text. Loading turns CRLF into LF and ends every line with
		// LF, so "one\r\ntwo" comes back as "one\ntwo\n".
		assertTrue(ExternalMemory.saveTextFile("BlueNotes", "old.txt", "one\r\ntwo"));

		assertEquals("one\ntwo\n", ExternalMemory.loadTextFile("BlueNotes", "old.txt"));
		// The one-argument forms take the folder and the file name joined by a slash.
		assertEquals("one\ntwo\n", ExternalMemory.loadTextFile("BlueNotes/old.txt"));
		assertEquals(Arrays.asList("one", "two"), ExternalMemory.readTextFileLines("BlueNotes", "old.txt", false));
		assertEquals(Arrays.asList("one", "two"), ExternalMemory.readTextFileLines("BlueNotes/old.txt"));
		// Only the file name is listed, without its folder.
		assertArrayEquals(new String[] { "old.txt" }, ExternalMemory.getFileNames("BlueNotes", false));
	}

	@Test
	public void missingFilesAndFoldersGiveTheEmptyResults() {
		ExternalMemory.saveTextFile("BlueNotes", "a.txt", "a");

		assertEquals("", ExternalMemory.loadTextFile("BlueNotes", "missing.txt"));
		assertEquals("", ExternalMemory.loadTextFile("BlueNotes/missing.txt"));
		// A missing file gives null from readTextFileLines with either flag, unlike loadTextFile's
		// empty string.
		assertNull(ExternalMemory.readTextFileLines("BlueNotes", "missing.txt", false));
		assertNull(ExternalMemory.readTextFileLines("BlueNotes", "missing.txt", true));
		assertNull(ExternalMemory.readTextFileLines("BlueNotes/missing.txt"));
		assertNull(ExternalMemory.getFileNames("NoSuchFolder", false));
		assertNull(ExternalMemory.getFileNames("NoSuchFolder", true));
	}

	@Test
	public void unmountedStorageRefusesWritesAndLoadsButStillReadsLines() {
		ExternalMemory.saveTextFile("BlueNotes", "kept.txt", "kept");
		// The file is written while storage is mounted; only then is storage marked removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		assertFalse(ExternalMemory.saveTextFile("BlueNotes", "new.txt", "text"));
		assertEquals("", ExternalMemory.loadTextFile("BlueNotes", "kept.txt"));
		assertNull(ExternalMemory.readTextFileLines("BlueNotes", "kept.txt", false));
		assertNull(ExternalMemory.getFileNames("BlueNotes", false));
		// After the unmount the slash form, and the two-argument form with true, still return the
		// lines, unlike the form with false above.
		assertEquals(Arrays.asList("kept"), ExternalMemory.readTextFileLines("BlueNotes/kept.txt"));
		assertEquals(Arrays.asList("kept"), ExternalMemory.readTextFileLines("BlueNotes", "kept.txt", true));
	}

	@Test
	public void rawResourceIsReadAsTextAndAsLines() {
		Context context = RuntimeEnvironment.getApplication();
		// The resource is found by name; its text must end in a newline, and splitting on \n must
		// give the same list that readTextFileLines returns.
		int raw = context.getResources().getIdentifier("fallback_categories", "raw", "android");

		String text = ResourceFile.readTextFile(context, raw);
		assertTrue(text.length() > 1 && text.endsWith("\n"));
		assertEquals(Arrays.asList(text.split("\n")), ResourceFile.readTextFileLines(context, raw));

		// Id 0 is never a valid resource id; both readers must answer it with null rather than
		// throw.
		assertNull(ResourceFile.readTextFile(context, 0));
		assertNull(ResourceFile.readTextFileLines(context, 0));
	}
}
