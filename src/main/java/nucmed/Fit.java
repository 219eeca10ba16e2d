package nucmed;

import java.util.Arrays;

import org.apache.commons.math3.special.Gamma;

/**
 * Least-squares fit of the straight line y = a + b*x, as in Numerical Recipes 15.2.
 *
 */
public class Fit {
	private double a, b, siga, sigb, chi2, q;

	/**
	 * Fit weighted by 1/sig^2. Q is the chance that chi2 would be at least this large for a
	 * correct model, Q((n-2)/2, chi2/2).
	 */
	public Fit(double[] x, double[] y, double[] sig) {
		fit(x, y, sig);
		q = Gamma.regularizedGammaQ(0.5*(x.length-2), 0.5*chi2);
	}

	/**
	 * Unweighted fit. siga and sigb are scaled by the residual SD, sqrt(chi2/(n-2)), and Q is 0.
	 */
	public Fit(double[] x, double[] y) {
		fit(x, y, null);
		double sdRes = Math.sqrt(chi2/(x.length-2));
		siga *= sdRes;
		sigb *= sdRes;
		q = 0;
	}

	/** sig null gives every point the weight 1. */
	private void fit(double[] x, double[] y, double[] sig) {
		int n = x.length;
		if (sig == null) {
			sig = new double[n];
			Arrays.fill(sig, 1);
		}
		double sw=0, swx=0, swy=0;
		for (int i=0; i<n; i++) {
			double w = 1/(sig[i]*sig[i]);
			sw += w;
			swx += w*x[i];
			swy += w*y[i];
		}
		// t is x about its weighted mean, over sig, so a and b are fitted without cross terms.
		double xMean = swx/sw;
		double stt=0, sty=0;
		for (int i=0; i<n; i++) {
			double t = (x[i]-xMean)/sig[i];
			stt += t*t;
			sty += t*y[i]/sig[i];
		}
		b = sty/stt;
		a = (swy - swx*b)/sw;
		siga = Math.sqrt((1 + swx*swx/(sw*stt))/sw);
		sigb = Math.sqrt(1/stt);
		chi2 = 0;
		for (int i=0; i<n; i++) {
			double r = (y[i]-a-b*x[i])/sig[i];
			chi2 += r*r;
		}
	}

	/** Intercept */
	public double getA() {
		return a;
	}

	/** Slope */
	public double getB() {
		return b;
	}

	/** Standard error of the intercept */
	public double getSiga() {
		return siga;
	}

	/** Standard error of the slope */
	public double getSigb() {
		return sigb;
	}

	public double getChi2() {
		return chi2;
	}

	/** Goodness of fit, 1-P */
	public double getQ() {
		return q;
	}
}
