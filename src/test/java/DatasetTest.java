/*
 * Writes small comma-separated texts to temporary files and checks what Dataset's parsers return,
 * including the static U and E counts that readGroups and readGeo set as a side effect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatasetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call creates a fresh file that the rule deletes after the test, and returns its path
	 * for the parsers.
	 */
	private String write(String text) throws IOException {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@Test
	public void groupsAreIndexedByGidAndCountTheUsers() throws IOException {
		// Gids arrive out of order, and the array gets max gid + 1 = 2 slots. U is the largest
		// user id plus one: 7 + 1 = 8.
		int[][] groups = Dataset.readGroups(write("1,4,2\n0,7,3,1\n"));
		assertArrayEquals(new int[] {7, 3, 1}, groups[0]);
		assertArrayEquals(new int[] {4, 2}, groups[1]);
		assertEquals(8, Dataset.U);
	}

	@Test
	public void geoCountsEveryEvent() throws IOException {
		// E is the largest event id plus one, 9 + 1 = 10, even though only two events are listed.
		Map<Integer, double[]> geo = Dataset.readGeo(write("9,40.0,116.5\n3,39.9,116.4\n"));
		assertArrayEquals(new double[] {39.9, 116.4}, geo.get(3), 0.0);
		assertEquals(10, Dataset.E);
	}

	@Test
	public void samplesKeepOneRowALineAndTestKeepsFileOrder() throws IOException {
		// The same file feeds both parsers: readSamples keeps the line order, and readTest groups
		// events by gid in file order.
		String rows = write("2,5\n0,1\n2,3\n");
		assertArrayEquals(new int[][] {{2, 5}, {0, 1}, {2, 3}}, Dataset.readSamples(rows));
		Map<Integer, List<Integer>> test = Dataset.readTest(rows);
		assertEquals(Arrays.asList(5, 3), test.get(2));
		assertEquals(Arrays.asList(1), test.get(0));
	}
}
