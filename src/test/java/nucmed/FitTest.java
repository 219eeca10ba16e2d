package nucmed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The line through (0,0), (1,2), (2,2), (3,4), worked by hand: b = Sxy/Sxx = 6/5, a = 2 - 1.2*1.5,
 * residuals -0.2, 0.6, -0.6, 0.2 (sum of squares 0.8).
 */
public class FitTest {
	private static final double[] X = {0, 1, 2, 3};
	private static final double[] Y = {0, 2, 2, 4};

	@Test
	public void weightedBySig() {
		// sig 0.5: S = 16, Sx = 24, Stt = 20, chi2 = 0.8/0.25, Q(1, 1.6) = exp(-1.6)
		Fit f = new Fit(X, Y, new double[] {0.5, 0.5, 0.5, 0.5});
		assertEquals(0.2, f.getA(), 1e-12);
		assertEquals(1.2, f.getB(), 1e-12);
		assertEquals(Math.sqrt(2.8/16), f.getSiga(), 1e-12);
		assertEquals(Math.sqrt(1/20.0), f.getSigb(), 1e-12);
		assertEquals(3.2, f.getChi2(), 1e-12);
		assertEquals(Math.exp(-1.6), f.getQ(), 1e-12);
	}

	@Test
	public void unweightedScalesErrorsByResidualSD() {
		// sig 1 gives siga^2 = 0.7, sigb^2 = 0.2; both times chi2/(n-2) = 0.4
		Fit f = new Fit(X, Y);
		assertEquals(0.2, f.getA(), 1e-12);
		assertEquals(1.2, f.getB(), 1e-12);
		assertEquals(Math.sqrt(0.28), f.getSiga(), 1e-12);
		assertEquals(Math.sqrt(0.08), f.getSigb(), 1e-12);
		assertEquals(0.8, f.getChi2(), 1e-12);
		assertEquals(0, f.getQ(), 0);
	}
}
