/*
 * Exercises COM end to end on the shipped data: a model is built from Input, trained, used for
 * inference and recommendation, and then scored. The trained() helper runs initialize and three
 * Gibbs sweeps. The training tests check invariants that hold for any assignment (count tables,
 * normalized rows) rather than exact sampled values. main and evaluate write metric lines to
 * results.txt in the working directory, and the tests read that file back. So each check on
 * results.txt depends on the call made just before it in the same test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The jobs of COM, on the shipped COM.txt and Doubanevent/ files, run from the project root.
 */
public class COMTest {
	/**
	 * The path is relative, so the tests must run with the project root as the working directory,
	 * where main and evaluate write this file.
	 */
	private static List<String> results() throws IOException {
		return Files.readAllLines(Paths.get("results.txt"));
	}

	private static double sum(double[] row) {
		return Arrays.stream(row).sum();
	}

	/**
	 * initialize must come before gibbs so that assignments and counts exist before any sweep.
	 */
	private static COM trained() throws IOException {
		COM com = new COM(new Input());
		com.initialize();
		com.gibbs(3);
		return com;
	}

	@Test
	public void mainWritesTheFourResults() throws IOException {
		COM.main(new String[0]);
		List<String> lines = results();
		// Exactly four lines, one per metric, in the order of keys below.
		assertEquals(4, lines.size());
		String[] keys = {"precisions=", "recall=", "novelty=", "nDCG="};
		for(int i = 0; i < keys.length; ++i) {
			assertTrue(lines.get(i), lines.get(i).startsWith(keys[i]));
		}
	}

	@Test
	public void settingsComeFromCOMTxt() throws IOException {
		Input input = new Input();
		assertEquals(10, input.K);
		assertEquals("Doubanevent/5_gtrainset.csv", input.trainfile);
		assertEquals("Doubanevent/5_groups.csv", input.groupfile);
	}

	@Test
	public void trainingKeepsCountsConsistentWithAssignments() throws IOException {
		COM com = trained();
		int K = com.input.K;
		// Rebuilds every count table from scratch out of the assignments Z and C. Each (training
		// row g, member j) pair is one token, and g indexes trainset rows, not group ids. nuc has
		// two columns, so any C value other than 0 or 1 would throw here.
		int[][] ngz = new int[com.G][K], nzu = new int[K][com.U], nzi = new int[K][com.I];
		int[][] nui = new int[com.U][com.I], nuc = new int[com.U][2];
		int tokens = 0;
		for(int g = 0; g < com.G; ++g) {
			int gid = com.trainset[g][0], e = com.trainset[g][1];
			// ngsum is per training row and must equal the size of that row's group.
			assertEquals(com.groups[gid].length, com.ngsum[g]);
			for(int j = 0; j < com.groups[gid].length; ++j) {
				int z = com.Z[g][j], u = com.groups[gid][j];
				ngz[g][z]++;
				nzu[z][u]++;
				nzi[z][e]++;
				nui[u][e]++;
				nuc[u][com.C[g][j]]++;
				tokens++;
			}
		}
		assertArrayEquals(ngz, com.ngz);
		assertArrayEquals(nzu, com.nzu);
		assertArrayEquals(nzi, com.nzi);
		assertArrayEquals(nui, com.nui);
		assertArrayEquals(nuc, com.nuc);
		// Every token adds one to each of these four totals, so each must sum to the token count.
		for(int[] sums : new int[][] {com.nzusum, com.nzisum, com.nucsum, com.nuisum}) {
			assertEquals(tokens, Arrays.stream(sums).sum());
		}

		Model model = com.getModel();
		// Each row of the three phi matrices must be a probability distribution, and each lambdaU
		// must lie strictly inside (0, 1).
		for(double[][] phi : new double[][][] {model.phiZU, model.phiZI, model.phiUI}) {
			for(double[] row : phi) {
				assertEquals(1.0, sum(row), 1e-9);
			}
		}
		for(double lambda : model.lambdaU) {
			assertTrue(lambda > 0 && lambda < 1);
		}
	}

	@Test
	public void inferenceGivesEachTestGroupATopicMix() throws IOException {
		COM com = trained();
		Model model = com.getModel();
		com.inference(model);
		// theta is indexed by group id, and only test groups are checked.
		for(int gid : com.testset.keySet()) {
			assertEquals(1.0, sum(model.theta[gid]), 1e-9);
		}
	}

	@Test
	public void recommendRanksNewEventsOrCandidates() throws IOException {
		COM com = trained();
		Model model = com.getModel();
		com.inference(model);
		// In "inmatrix" mode no recommended event may come from the group's R list, and in
		// "outmatrix" mode every event must appear in the candidate file. Any other mode string
		// yields null.
		Map<Integer, int[]> in = com.recommend(model, 5, "inmatrix");
		Map<Integer, int[]> out = com.recommend(model, 5, "outmatrix");
		List<Integer> cand = Dataset.readCand(com.input.candfile);
		for(int gid : com.testset.keySet()) {
			assertEquals(5, in.get(gid).length);
			for(int e : in.get(gid)) {
				assertFalse(com.R.get(gid).contains(e));
			}
			for(int e : out.get(gid)) {
				assertTrue(cand.contains(e));
			}
		}
		assertNull(com.recommend(model, 5, "other"));
	}

	@Test
	public void evaluateWritesRecallThenAppendsNDCG() throws IOException {
		COM com = new COM(new Input());
		// One hit (a test event) then one miss (a training event) for every test group.
		Map<Integer, int[]> lists = new HashMap<Integer, int[]>();
		int tests = 0;
		double participants = 0;
		Map<Integer, Set<Integer>> eu = com.getParticipantList();
		for(int gid : com.testset.keySet()) {
			lists.put(gid, new int[] {com.testset.get(gid).get(0), com.R.get(gid).get(0)});
			tests += com.testset.get(gid).size();
			for(int e : lists.get(gid)) {
				// Events with no participant entry count as zero participants rather than failing.
				participants += eu.getOrDefault(e, new HashSet<Integer>()).size();
			}
		}
		int hits = lists.size();
		// One hit per group, so with 10 groups holding 20 test events the expected recall would be
		// 10 / 20 = 0.5.
		assertEquals((double)hits / tests, com.evaluate(lists, "Recall"), 1e-12);
		List<String> lines = results();
		assertEquals(3, lines.size());
		// Two slots a group: precision and novelty count the events recommended, not five.
		assertEquals(String.format("precisions=%f", 0.5), lines.get(0));
		assertEquals(String.format("recall=%f", (double)hits / tests), lines.get(1));
		assertEquals(String.format("novelty=%f", participants / (2 * hits * com.U)), lines.get(2));

		// Each group has its hit at rank 0, so DCG is 1 and the group's score is 1 / 1.6309, about
		// 0.6131. The assertion expects the returned value to equal that score.
		double ndcg = com.evaluate(lists, "nDCG");
		// Every shipped test group has two test events, so the ideal DCG is 1 + 1/log2(3).
		assertEquals(1 / (1 + Math.log(2) / Math.log(3)), ndcg, 1e-12);
		// The fourth line appends the raw double through string concatenation, not %f, so it is
		// compared the same way.
		assertEquals("nDCG=" + ndcg, results().get(3));
	}

	@Test
	public void historyAndParticipantsComeFromMembersTrainingEvents() throws IOException {
		// The constructor alone loads the data; no training is needed for history or participants.
		COM com = new COM(new Input());
		// Group 0's members 0..4 also sit in groups 1, 2 and 3, which attended events 0..8.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8)), com.getGroupHist().get(0));
		// Event 0 was attended by groups 0 and 2, whose members are users 0..7.
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7)), com.getParticipantList().get(0));
	}
}
