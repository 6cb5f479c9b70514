import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the comma-separated data files named by Input; no file has a header line.
 */
public class Dataset {
	//number of users, set by readGroups
	public static int U;
	//number of events, set by readGeo
	public static int E;

	//the file's non-empty lines split at commas; an IOException is printed and the lines read so far are kept
	private static List<String[]> lines(String file) {
		List<String[]> lines = new ArrayList<String[]>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String lineStr;
			while((lineStr = reader.readLine()) != null) {
				if(!lineStr.trim().isEmpty()) {
					lines.add(lineStr.trim().split(","));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	//gid,u1,u2,... --> groups[gid]
	public static int[][] readGroups(String file) {
		List<String[]> lines = lines(file);
		int gnum = 0;
		U = 0;
		for(String[] tokens : lines) {
			gnum = Math.max(gnum, Integer.parseInt(tokens[0]) + 1);
			for(int j = 1; j < tokens.length; ++j) {
				U = Math.max(U, Integer.parseInt(tokens[j]) + 1);
			}
		}
		int[][] groups = new int[gnum][];
		for(String[] tokens : lines) {
			int[] members = new int[tokens.length - 1];
			for(int j = 1; j < tokens.length; ++j) {
				members[j - 1] = Integer.parseInt(tokens[j]);
			}
			groups[Integer.parseInt(tokens[0])] = members;
		}
		return groups;
	}

	//gid,eid --> {gid, eid}
	public static int[][] readSamples(String file) {
		List<String[]> lines = lines(file);
		int[][] samples = new int[lines.size()][];
		for(int i = 0; i < samples.length; ++i) {
			samples[i] = new int[] {Integer.parseInt(lines.get(i)[0]), Integer.parseInt(lines.get(i)[1])};
		}
		return samples;
	}

	//gid,eid --> gid-->[eid, ...]
	public static Map<Integer, List<Integer>> readTest(String file) {
		Map<Integer, List<Integer>> test = new HashMap<Integer, List<Integer>>();
		for(String[] tokens : lines(file)) {
			test.computeIfAbsent(Integer.parseInt(tokens[0]), k -> new ArrayList<Integer>()).add(Integer.parseInt(tokens[1]));
		}
		return test;
	}

	//eid,lat,lon --> eid-->{lat, lon}
	public static Map<Integer, double[]> readGeo(String file) {
		Map<Integer, double[]> geo = new HashMap<Integer, double[]>();
		E = 0;
		for(String[] tokens : lines(file)) {
			int eid = Integer.parseInt(tokens[0]);
			geo.put(eid, new double[] {Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2])});
			E = Math.max(E, eid + 1);
		}
		return geo;
	}

	//eid --> candidate events
	public static List<Integer> readCand(String file) {
		List<Integer> cand = new ArrayList<Integer>();
		for(String[] tokens : lines(file)) {
			cand.add(Integer.parseInt(tokens[0]));
		}
		return cand;
	}
}
