/*
 * Fits a latent topic model over group–event training pairs by Gibbs sampling, where each member
 * of a group carries a topic and a binary switch. The switch decides whether the event is
 * explained through the topic or through the user's own event history. The constructor loads data
 * and sizes the count tables, initialize assigns random states and fills the counts, and gibbs
 * alternates topic and switch resampling. This order is required because the samplers decrement
 * counts that initialize created. getModel turns counts into smoothed distributions, inference
 * samples topic mixtures for test groups, and recommend and evaluate rank events and score the
 * lists.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class COM
{
	/**
	 * Sweep count used only by inference; training takes its sweep count from the gibbs argument.
	 */
	int iterNum = 50;
	
	int U;
	int I;
	int G;

	/**
	 * groups[gid] lists member user ids; each trainset row is a pair of group id at index 0 and
	 * event id at index 1.
	 */
	int[][] groups;
	int[][] trainset;
	/**
	 * Maps each group id to its events in the training file; it decides which events recommend
	 * skips and feeds the history and participant maps.
	 */
	Map<Integer, List<Integer>> R;

	/**
	 * Z[g][j] and C[g][j] hold the topic and switch of member j in training row g, so the rows are
	 * ragged by group size.
	 */
	int[][] Z;
	int[][] C;
	/**
	 * Despite the note, rows are indexed by training row g, since G is trainset.length.
	 */
	int[][] ngz;    //ngz[gid][k]表示组gid的话题k出现的次数
	int[][] nzu;    //nzu[k][u]表示话题k和用户u同时出现的次数
	int[][] nui;    //nui[u][e]表示用户u和事件e同时出现的次数
	/**
	 * The second index is the switch value, 0 for the user-event route and 1 for the topic-event
	 * route.
	 */
	int[][] nuc;    //nuc[u][c]表示用户u和组的conformity同时出现的次数
	int[][] nzi;    //nzi[k][e]表示话题k和事件e同时出现的次数
	
	int[] ngsum;    //ngsum[gid]表示组gid中所有话题数目总和
	int[] nzusum;   //nzusum[k]表示属于话题k的所有用户数目总和
	int[] nzisum;
	int[] nucsum;
	int[] nuisum;

	Map<Integer, List<Integer>> testset;

	Input input;

	public COM(Input input) {
		this.input = input;
		groups = Dataset.readGroups(input.groupfile);
		trainset = Dataset.readSamples(input.trainfile);
		// The training file is read twice: once as rows and once as a gid-to-events map.
		R = Dataset.readTest(input.trainfile);
		Dataset.readGeo(input.geofile);
		U = Dataset.U;
		I = Dataset.E;
		G = trainset.length;

		//分配内存
		Z = new int[G][];
		C = new int[G][];
		ngz = new int[G][input.K];
		nzu = new int[input.K][U];
		nui = new int[U][I];
		nuc = new int[U][2];
		nzi = new int[input.K][I];

		ngsum = new int[G];
		nzusum = new int[input.K];
		nzisum = new int[input.K];
		nucsum = new int[U];
		nuisum = new int[U];

		testset = Dataset.readTest(input.testfile);
	}

	//变量初始化
	public void initialize() {
		System.out.println("initializing model...");
		Random rand = new Random();
		for(int g = 0; g < trainset.length; ++g) {
			int e = trainset[g][1];
			int gid = trainset[g][0];
			int gsize = groups[gid].length;
			Z[g] = new int[gsize];
			C[g] = new int[gsize];
			for(int j = 0; j < gsize; ++j) {
				//随机分配
				int z = rand.nextInt(input.K);
				int c = rand.nextInt(2);
				int u = groups[gid][j];
				Z[g][j] = z;
				C[g][j] = c;
				//Z[g]和C[g]相对于trainset，就类似于一个map
				//统计计数
				ngz[g][z]++;
				ngsum[g]++;
				nzu[z][u]++;
				nzusum[z]++;
				// Every member adds one to both nui and nzi for event e whatever its switch, and
				// both samplers restore this after each draw.
				nui[u][e]++;
				nuisum[u]++;
				nuc[u][c]++;
				nucsum[u]++;
				nzi[z][e]++;
				nzisum[z]++;
			}
		}
	}
	
	//话题采样
	public void gibbs1() {
		for(int g = 0; g < trainset.length; ++g) {
			int e = trainset[g][1];
			int gid = trainset[g][0];
			int gsize = groups[gid].length;
			for(int j = 0; j < gsize; ++j) {
				double[] p = new double[input.K];
				//从计数中删除自己
				int z = Z[g][j];    //话题
				int c = C[g][j];    //conformity
				int u = groups[gid][j];
				// Only this member's topic counts are removed, so the conditional reflects
				// everyone else; nuc and nui stay because the switch is fixed here.
				ngz[g][z]--;
				ngsum[g]--;
				nzu[z][u]--;
				nzusum[z]--;
				nzi[z][e]--;
				nzisum[z]--;
				//计算分布
				for(int k = 0; k < input.K; ++k) {
					// With switch 1 the topic must also explain the event, so the topic-event term
					// joins the group-topic and topic-user terms.
					if(c == 1) {
						p[k] = (ngz[g][k]+input.alpha)/(ngsum[g]+input.K*input.alpha) * (nzu[k][u]+input.beta)/(nzusum[k]+U*input.beta) * (nzi[k][e]+input.eta)/(nzisum[k]+I*input.eta);
					} else {
						p[k] = (ngz[g][k]+input.alpha)/(ngsum[g]+input.K*input.alpha) * (nzu[k][u]+input.beta)/(nzusum[k]+U*input.beta);
					}
				}
				Util.norm(p);
				//作采样
				z = draw(p);
				//恢复计数
				Z[g][j] = z;
				ngz[g][z]++;
				ngsum[g]++;
				nzu[z][u]++;
				nzusum[z]++;
				nzi[z][e]++;
				nzisum[z]++;
			}
		}
	}
	
	//概率分布摇骰子
	public int draw(double[] a) {
		// Inverse-CDF draw: with a = {0.2, 0.5, 0.3} and r = 0.6, r falls to 0.4 then -0.1, so
		// index 1 is returned.
		double r = Math.random();
		for(int i = 0; i < a.length; ++i) {
			r -= a[i];
			if(r < 0) {
				return i;
			}
		}
		// Reached only when rounding leaves the entries summing below r; the last index takes that
		// case.
		return a.length-1;
	}
	
	//conformity采样
	public void gibbs2() {
		for(int g = 0; g < trainset.length; ++g) {
			int e = trainset[g][1];
			int gid = trainset[g][0];
			int gsize = groups[gid].length;
			for(int j = 0; j < gsize; ++j) {
				double[] p = new double[2];
				//从计数中删除自己
				int z = Z[g][j];
				int c = C[g][j];
				int u = groups[gid][j];
				// The topic stays fixed here, so ngz and nzu are untouched.
				nuc[u][c]--;
				nucsum[u]--;
				nzi[z][e]--;
				nzisum[z]--;
				nui[u][e]--;
				nuisum[u]--;
				//计算分布
				p[1] = (nuc[u][1]+input.gamma)/(nucsum[u]+1)*(nzi[z][e]+input.eta)/(nzisum[z]+I*input.eta);
				p[0] = (nuc[u][0]+input.gamma)/(nucsum[u]+1)*(nui[u][e]+input.rho)/(nuisum[u]+I*input.rho);
				Util.norm(p);
				//作采样
				c = draw(p);
				C[g][j] = c;
				nuc[u][c]++;
				nucsum[u]++;
				nzi[z][e]++;
				nzisum[z]++;
				nui[u][e]++;
				nuisum[u]++;
			}
		}
	}
	
	//吉布斯采样的过程：循环采样直至终止条件
	public void gibbs(int iterNum) {
		// Each sweep resamples all topics before all switches, so gibbs2 sees the topics from the
		// same sweep; the parameter shadows the field.
		for(int iter = 0; iter < iterNum; ++iter) {
			gibbs1();
			gibbs2();
			System.out.println("iteration "+iter);
		}
	}
	
	//估计参数
	public double[][] estParameter(int[][] m, int[] sum, double sp) {
		// Row-wise smoothing: counts {3, 1} with sum 4, sp 0.5 and c 2 become {0.7, 0.3}. m needs
		// at least one row because c is read from m[0].
		int r = m.length, c = m[0].length;
		double[][] p = new double[r][c];
		for(int i = 0; i < r; ++i) {
			for(int j = 0; j < c; ++j) {
				p[i][j] = (m[i][j]+sp)/(sum[i]+c*sp);
			}
		}
		return p;
	}
	
	//得到一个模型
	public Model getModel() {
		Model model = new Model();
		model.phiUI = estParameter(nui, nuisum, input.rho);
		model.phiZI = estParameter(nzi, nzisum, input.eta);
		model.phiZU = estParameter(nzu, nzusum, input.beta);
		double[] lambdaU = new double[U];
		for(int u = 0; u < U; ++u) {
			// Same switch-1 probability as gibbs2, giving each user's weight on the topic route.
			lambdaU[u] = (nuc[u][1]+input.gamma)/(nucsum[u]+1);
		}
		model.lambdaU = lambdaU;
		return model;
	}
	
	//组的历史事件
	public Map<Integer, Set<Integer>> getGroupHist() {
		//用户-事件
		Map<Integer, Set<Integer>> ue = new HashMap<Integer, Set<Integer>>();
		// Each training event of a group is credited to every member of that group.
		for(int gid : R.keySet()) {
			for(int eid : R.get(gid)) {
				for(int u : groups[gid]) {
					if(ue.containsKey(u)) {
						ue.get(u).add(eid);
					} else {
						Set<Integer> set = new HashSet<Integer>();
						set.add(eid);
						ue.put(u, set);
					}
				}
			}
		}
		
		//组-事件
		Map<Integer, Set<Integer>> gh = new HashMap<Integer, Set<Integer>>();
		// A group's history is the union of its members' events from any group; groups whose
		// members have none are left out.
		for(int g = 0; g < groups.length; ++g) {
			for(int u : groups[g]) {
				if(ue.get(u) != null) {
					for(int e : ue.get(u)) {
						if(gh.containsKey(g)) {
							gh.get(g).add(e);
						} else {
							Set<Integer> set = new HashSet<Integer>();
							set.add(e);
							gh.put(g, set);
						}
					}
				}
			}
		}
		return gh;
	}
	
	//事件-用户
	public Map<Integer, Set<Integer>> getParticipantList() {
		// Users from every group holding the event in R are gathered, so one event can collect
		// users from several groups.
		Map<Integer, Set<Integer>> eu = new HashMap<Integer, Set<Integer>>();
		for(int gid : R.keySet()) {
			for(int eid : R.get(gid)) {
				for(int u : groups[gid]) {
					if(eu.containsKey(eid)) {
						eu.get(eid).add(u);
					} else {
						Set<Integer> set = new HashSet<Integer>();
						set.add(u);
						eu.put(eid, set);
					}
				}
			}
		}
		
		return eu;
	}
	
	//推理阶段，结果是模型参数中的theta^gt，作保存
	public void inference(Model model) {
		Random rand = new Random();
		
		// Fresh local tables indexed by gid shadow the training fields, leaving training counts
		// untouched.
		int gnum = groups.length;
		int[][] ngz = new int[gnum][input.K];
		int[] ngsum = new int[gnum];
		
		int[][] Z = new int[gnum][];
		//initialize
		for(int gid : testset.keySet()) {
			// Only test groups get topics; other rows of ngz stay zero, so estParameter gives them
			// uniform 1/K rows.
			Z[gid] = new int[groups[gid].length];
			for(int i = 0; i < groups[gid].length; ++i) {
				int z = rand.nextInt(input.K);
				Z[gid][i] = z;
				ngz[gid][z]++;
				ngsum[gid]++;
			}
		}
		
		double[] p = new double[input.K];
		//sampling
		for(int iter = 0; iter < iterNum; ++iter) {
			for(int gid : testset.keySet()) {
				for(int i = 0; i < groups[gid].length; ++i) {
					int z = Z[gid][i];
					int u = groups[gid][i];
					ngz[gid][z]--;
					ngsum[gid]--;
					for(int k = 0; k < input.K; ++k) {
						// phiZU stays fixed from training; only the group-topic counts change.
						p[k] = model.phiZU[k][u]*(ngz[gid][k]+input.alpha);
					}
					Util.norm(p);
					z = draw(p);
					Z[gid][i] = z;
					ngz[gid][z]++;
					ngsum[gid]++;
				}
			}
		}
		//estimate parameters
		model.theta = estParameter(ngz, ngsum, input.alpha);
	}
	
	//gid-->eid
	public Map<Integer, int[]> recommend(Model model, int topn, String inout) {
		Map<Integer, Set<Integer>> eu = getParticipantList();

		double[][] score = new double[groups.length][I];
		Map<Integer, int[]> list = new HashMap<Integer, int[]>();
		if("inmatrix".equals(inout)) {
			String improved = "0";
			//计算分数
			for(int gid : testset.keySet()) {
				for(int i = 0; i < I; ++i) {
					// Only groups with an entry in R are scored, and their training events are
					// skipped; skipped cells stay 0.
					if(R.get(gid) != null && !R.get(gid).contains(i)) {
						double gscore = 1;
						// The group score is a product over members of the sum over topics of
						// theta times the member's topic fit times a lambda-weighted mix of
						// topic-event and user-event probabilities.
						for(int u : groups[gid]) {
							double uscore = 0.0;
							for(int k = 0; k < input.K; ++k) {
								uscore = uscore + model.theta[gid][k]*model.phiZU[k][u]*(model.lambdaU[u]*model.phiZI[k][i]+(1-model.lambdaU[u])*model.phiUI[u][i]);
							}
							gscore *= uscore;
						}
						if(eu.containsKey(i) && improved.equals("1")) {
							if(eu.get(i).size() > 40)
								score[gid][i] = gscore / (Math.log(eu.get(i).size())/Math.log(60));
							else
								score[gid][i] = gscore;
						} else {
							score[gid][i] = gscore;
						}
					}
				}
			}
		} else if("outmatrix".equals(inout)) {
			// Candidate events are scored for every test group without excluding training events.
			List<Integer> candlist = Dataset.readCand(input.candfile);
			for(int gid : testset.keySet()) {
				for(int i : candlist) {
					double gscore = 1;
					for(int u : groups[gid]) {
						double uscore = 0.0;
						for(int k = 0; k < input.K; ++k) {
							uscore = uscore + model.theta[gid][k]*model.phiZU[k][u]*(model.lambdaU[u]*model.phiZI[k][i]+(1-model.lambdaU[u])*model.phiUI[u][i]);
						}
						gscore *= uscore;
					}
					score[gid][i] = gscore;
				}
			}
		} else {
			return null;
		}
		//对事件排序取topn
		for(int gid : testset.keySet()) {
			// The full score row, zero cells included, goes to Util.argSort with topn.
			int[] index = Util.argSort(score[gid], topn);
			list.put(gid, index);
		}
		return list;
	}
	
	public double evaluate(Map<Integer, int[]> lists, String metric) {
		if("Recall".equals(metric)) {
			//事件-用户
			Map<Integer, Set<Integer>> eu = getParticipantList();
			
			double hit = 0.0;
			double recall = 0.0;
			double precision = 0.0;
			double novelty = 0.0;
			for(int gid : testset.keySet()) {
				// precision and recall first count recommended slots and test events. With 10
				// slots, 6 test events and 3 hits, they become 0.3 and 0.5.
				precision += lists.get(gid).length;
				recall += testset.get(gid).size();
				for(int e : lists.get(gid)) {
					if(eu.containsKey(e)) {
						novelty += eu.get(e).size();
					}
					if(testset.get(gid).contains(e)) {
						hit++;
					}
				}
			}
			// Average participant count of recommended events, over all recommended slots and all
			// users.
			novelty = novelty / (precision*U);
			precision = hit / precision;
			recall = hit / recall;
			String Precision=String.format("precisions=%f",precision);
			String Recall=String.format("recall=%f",recall);
			String Novelty=String.format("novelty=%f",novelty);
			FileWriter fw = null; 
			try {
				File f=new File("results.txt");
				// Without append this truncates results.txt, so the Recall call must come before
				// the nDCG call that appends.
				fw = new FileWriter(f);
			} catch (IOException e) {
				e.printStackTrace();
			}
			PrintWriter pw = new PrintWriter(fw);  
			pw.println(Precision);
			pw.println(Recall);
			pw.println(Novelty);
			pw.flush();  
			try {
				fw.flush();  
				pw.close();  
				fw.close();  //关闭文件流
				} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			return recall;
		}
		
		double ndcg = 0.0;
		int count = 0;
		for(int gid : testset.keySet()) {
			double ndcg1 = Util.ndcg(lists.get(gid), testset.get(gid));
			// Groups with zero nDCG are left out of both sum and count; if all are zero, count is
			// 0 and the result is NaN.
			if(ndcg1 > 0.0) {
				ndcg += ndcg1;
				count++;
			}
		}
		String NDCG="nDCG=" + ndcg/count;
	
		FileWriter fw = null; 
		try {				
			File f=new File("results.txt");			
			fw = new FileWriter(f, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		PrintWriter pw = new PrintWriter(fw);  
		pw.println(NDCG);
		pw.flush();  
		try {
			fw.flush();  
			pw.close();  
			fw.close();  //关闭文件流
			} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ndcg/count;
	}
	  
	public static void main(String[] args) throws FileNotFoundException {
		//输入：outmatrix 或者 inmatrix
		String matrix = "inmatrix";
		Input input = new Input();
		COM com = new COM(input);
		com.initialize();
		// Training runs 20 sweeps here, while inference uses the iterNum field.
		com.gibbs(20);
		Model model = com.getModel();
		com.inference(model);
		Map<Integer, int[]> list = com.recommend(model, input.topn, matrix);
		com.evaluate(list, "Recall");
		com.evaluate(list, "ndcg");
	}
}
