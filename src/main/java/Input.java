/*
 * Sets model hyperparameters from key=value lines in COM.txt in the working directory, keeping
 * field defaults for absent keys. Then it derives alpha and the data file paths from the values
 * read.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class Input {
	//system parameters 
	//default for K = 50, alpha = 50/K, gamma = 0.5, beta = 0.1, rho = 0.01, eta = 0.01, gsize = 5, topn = 5 
	public int K = 50;  
	/**
	 * alpha is set again from K once COM.txt is read; no alpha key is parsed.
	 */
	public double alpha = 50.0 / K;
	public double gamma = 0.5;
	public double beta = 0.1;
	public double rho = 0.01;
	public double eta = 0.01;  
	public int gsize = 5;
	public int topn = 5;
	
	//data files
	public String trainfile;    
	public String testfile;     
	public String geofile;      
	public String corpusfile;   
	public String groupfile;    
	public String candfile;     
	public String resultfile;    //the result file
	
	public Input() throws FileNotFoundException {
		BufferedReader reader = null;
		try {
			// A missing COM.txt raises FileNotFoundException, an IOException, so it is caught
			// below and the defaults stay.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream("COM.txt")));
			String lineStr ="";
			while((lineStr = reader.readLine())!=null) {
				// Keys must match exactly, so spaces around '=' make a line fall to default and be
				// ignored.
				String[] tokens = lineStr.split("=");
				switch(tokens[0]) {
				case "K":
					K = Integer.parseInt(tokens[1]);
					break;
				case "gamma":
					gamma = Double.parseDouble(tokens[1]);
					break;
				case "beta":
					beta = Double.parseDouble(tokens[1]);
					break;
				case "rho":
					rho = Double.parseDouble(tokens[1]);
					break;
				case "eta":
					eta = Double.parseDouble(tokens[1]);
					break;
				case "gsize":
					gsize = Integer.parseInt(tokens[1]);
					break;
				case "topn":
					topn = Integer.parseInt(tokens[1]);
					break;
				default:
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// With K=20 in the file, alpha becomes 2.5.
		alpha = 50.0 / K;
		// With gsize 5 this gives Doubanevent/5_gtrainset.csv, and likewise for the other files.
		trainfile = String.format("Doubanevent/%d_gtrainset.csv", gsize);
		testfile = String.format("Doubanevent/%d_gtestset.csv", gsize);
		geofile = String.format("Doubanevent/%d_geo.csv", gsize);
		corpusfile = String.format("Doubanevent/%d_corpus.dat", gsize);
		groupfile = String.format("Doubanevent/%d_groups.csv", gsize);
		candfile = String.format("Doubanevent/%d_cand.csv", gsize);
		resultfile = "result.csv";

	}
}
