/**
 * Holds the smoothed distributions from getModel, plus theta set by inference.
 */
public class Model {
	public double[][] phiZU;
	public double[][] phiUI;
	public double[][] phiZI;
	public double[] lambdaU;
	public double[][] theta;
}
