/*
 * Checks norm, argSort and ndcg against small arrays whose results are worked out by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class UtilTest {
	@Test
	public void normSumsToOneAndKeepsProportions() {
		double[] p = {1.0, 3.0, 0.0, 4.0};
		Util.norm(p);
		assertArrayEquals(new double[] {0.125, 0.375, 0.0, 0.5}, p, 1e-12);
	}

	@Test
	public void argSortGivesTopnLargestFirstEvenOnTies() {
		assertArrayEquals(new int[] {3, 0}, Util.argSort(new double[] {0.5, 0.1, 0.0, 0.9}, 2));
		// With all values tied, argSort still returns exactly topn indices.
		assertEquals(3, Util.argSort(new double[] {0.0, 0.0, 0.0, 0.0}, 3).length);
	}

	@Test
	public void ndcgRewardsHitsAtTheTop() {
		assertEquals(1.0, Util.ndcg(new int[] {7, 1, 2}, Arrays.asList(7)), 1e-12);
		// A single hit at rank 2 gives 1/log2(4) = 0.5, and with one test event the ideal DCG is
		// 1.
		assertEquals(0.5, Util.ndcg(new int[] {1, 2, 7}, Arrays.asList(7)), 1e-12);
		assertEquals(0.0, Util.ndcg(new int[] {1, 2, 3}, Arrays.asList(7)), 0.0);
	}
}
