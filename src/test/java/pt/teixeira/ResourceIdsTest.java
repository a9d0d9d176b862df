/*
 * Reads the R.txt symbol list that aapt wrote under target/aapt, and for every int line checks
 * that all four R classes hold that field with the same value. The final check makes an empty list
 * fail instead of passing.
 */
package pt.teixeira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Every resource that aapt compiled must have the id that the checked-in R classes give it.
 */
public class ResourceIdsTest {

	@Test
	public void compiledIdsMatchEveryCheckedInRClass() throws Exception {
		List<String> symbols = Files.readAllLines(new File("target/aapt/R.txt").toPath());
		Class<?>[] rClasses = { pt.teixeira.R.class, pt.teixeira.Bluetooth.R.class,
				pt.teixeira.View.R.class, pt.teixeira.blueapps.BluePadLite.R.class };
		int checked = 0;
		for (String line : symbols) {
			// A line such as "int id name 0x7f000001" splits into kind, class, field and value;
			// decode accepts the 0x form, and int[] lines are skipped by the check below.
			String[] parts = line.split(" ");
			if (!parts[0].equals("int"))
				continue;
			int compiled = Integer.decode(parts[3]);
			for (Class<?> r : rClasses) {
				Class<?> type = Class.forName(r.getName() + "$" + parts[1]);
				assertEquals(r.getName() + " " + parts[1] + "." + parts[2], compiled, type.getField(parts[2]).getInt(null));
			}
			checked++;
		}
		assertTrue(checked > 0);
	}
}
