import java.util.Arrays;
import java.util.List;

public class Util {
	//scales p in place so that it sums to 1
	public static void norm(double[] p) {
		double sum = 0.0;
		for(double v : p) {
			sum += v;
		}
		for(int i = 0; i < p.length; ++i) {
			p[i] /= sum;
		}
	}

	//indices of the topn largest values, largest first; ties keep the lower index first
	public static int[] argSort(double[] a, int topn) {
		Integer[] index = new Integer[a.length];
		for(int i = 0; i < a.length; ++i) {
			index[i] = i;
		}
		Arrays.sort(index, (x, y) -> Double.compare(a[y], a[x]));
		int[] top = new int[topn];
		for(int i = 0; i < topn; ++i) {
			top[i] = index[i];
		}
		return top;
	}

	//binary-relevance nDCG: a hit at rank i (from 0) adds 1/log2(i+2), divided by the ideal DCG; 0 with no hit
	public static double ndcg(int[] list, List<Integer> test) {
		double dcg = 0.0, idcg = 0.0;
		for(int i = 0; i < list.length; ++i) {
			if(test.contains(list[i])) {
				dcg += 1.0 / log2(i + 2);
			}
		}
		if(dcg == 0.0) {
			return 0.0;
		}
		for(int i = 0; i < Math.min(test.size(), list.length); ++i) {
			idcg += 1.0 / log2(i + 2);
		}
		return dcg / idcg;
	}

	private static double log2(int x) {
		return Math.log(x) / Math.log(2);
	}
}
