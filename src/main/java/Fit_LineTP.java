/*
 * Fits a straight line to one column of measurements, taking y from the ImageJ results table or
 * from a whitespace-separated file and building x from equal spacing or from a slice-times table.
 * run calls setup, which loads y through getData and then builds x. initialFit picks the steepest
 * window of the chosen width and can grow it while a figure of merit (FOM) rises. The data and fit
 * are then plotted, and a dialog loop lets the user move the fit and plot limits and refit until
 * Cancel, after which one summary row is written. Most settings are static, so they carry over
 * between runs as dialog defaults, and the methods share x, y, start, end, slope and intercept.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.PlotWindow;
import ij.io.OpenDialog;
import ij.measure.ResultsTable;
import ij.plugin.PlugIn;
import ij.plugin.filter.Analyzer;
import ij.text.TextWindow;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import nucmed.Fit;

/**
 * PlugIn to calculate slope using straight lines
 *
 */
public class Fit_LineTP implements PlugIn {
	private static final boolean ADJUSTABLE_PLOT_LIMITS = true;
	private static final int NOT_FOUND = -1;
	private static final int ERROR = -1;
	private static final String SLICE_TIMES_FILENAME = "FitSliceTimes.txt";
	private static final String SLICE_TIMES_DIR = "plugins/NucMed/";
	private static final String GRAPH_TITLE = "Fit a Line";
	private static final float DEFAULT_INC=1f;
	private static int endMinusStart = 4; // 4 -> Minimum fit range = 5
	private String resultsDir = null;
	/**
	 * 0 reads the results table and 1 reads a file; it is static, so the next setup dialog
	 * preselects the last source.
	 */
	private static int dataSourceIndex = 0;
	private static float inc  = DEFAULT_INC;
	/**
	 * Summary window reused across runs while it stays visible; fomTw likewise collects FOM
	 * trials.
	 */
	private static TextWindow tw = null;
	private static TextWindow fomTw = null;
	/**
	 * Assumed noise SD of each y value; 0 selects the Fit constructor without sigmas in doFit and
	 * makes term3 of the FOM zero.
	 */
	private static double sig = 1;
	private static double fomN = 1;
	private static double fomSD = 1;
	private static int digits = 3;
	private static String title = null;

	private int nSamples;
	/**
	 * x holds sample times starting at 0 and y the signal; start, end, plotStart and plotEnd index
	 * both as inclusive bounds.
	 */
	private float[] x;
	private float[] y;
	private Fit f;
	static private boolean useFom = true;
	private static boolean decreaseRange = false;
	private static boolean showFom = false;
	
	private double slope, intercept, fom;
	private double sdhat;
	/**
	 * Inclusive sample indices of the current fit range; initialFit, redoFit and adjustLimits
	 * rewrite them in place and doFit reads them.
	 */
	private static int start = 0;
	private static int end = start + endMinusStart;
	private static int plotStart, plotEnd;
	
	/**
	 * Parts of the last FOM computed by getFom, kept for the status line and the FOM table.
	 */
	private double term1=0, term2=0, term3=0, termsum=0;

	/**
	 * Shows the current fit, including sdhat from the last doPlot, so doPlot must run first. Typed
	 * x values are mapped to the nearest sample indices and swapped if reversed. GenericDialog
	 * keeps separate counters for numbers and checkboxes, so the getNext calls must follow the
	 * order in which each kind was added. Returns false on Cancel, which ends the loop in run.
	 */
	private boolean adjustLimits(Fit f) {
		GenericDialog gd = new GenericDialog("Adjust Fit Limits");
		gd.addMessage("The \"true\" standard deviation, SD, will affect Chi-sq and goodness-\n"
				+ "of-fit.  Given an accurate true SD, 1-P shouldbe > 0.1.\n"
				+ "If the \"true\" SD is entered as 0, then 1-P will be 0.");
		gd.addMessage(
			"Slope = " + sVal(slope) + " +/- " + sVal(f.getSigb()) +
			"\nIntercept = " + sVal(intercept) + " +/- " + sVal(f.getSiga()) +
			"\nChi square = " + sVal(f.getChi2()) + 
			"\n1-P (goodness-of-fit) = " + sVal(f.getQ()) + 
			"\nEst. SD = SQRT(Sum((y-yhat)**2)/df) = " + sVal(sdhat)
		);
		gd.addNumericField("True SD",sig,3);
		gd.addNumericField("Fit: start",x[start],digits);
		gd.addNumericField("Fit: end",x[end],digits);
		gd.addNumericField("Minimum range", endMinusStart+1.0,0);
		gd.addNumericField("Decimal digits", digits, 0);		
		gd.addNumericField("Plot: start",x[plotStart],digits);
		gd.addNumericField("Plot: end",x[plotEnd],digits);
		gd.addMessage(
			"Refit from \"start\" to \"end\".  Optionally, find the " + (endMinusStart+1) + " or more"
			+ "\npoints with the largest FOM.");
		gd.addCheckbox("Find fit range within [start, end] with greatest FOM", decreaseRange);
		gd.addMessage("FOM = arctan(slope) + w1*fitPoints/allPoints + w2*SD/Est. SD");
		gd.addNumericField("Weight for # of points in fit, w1", fomN, 3);
		gd.addNumericField("Weight for estimated SD, w2", fomSD, 3);
		gd.addCheckbox("Show FOM values", showFom);
		gd.addMessage("Push Cancel when done");
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		sig =     gd.getNextNumber();
		double a =gd.getNextNumber();
		double b =gd.getNextNumber();
		if (a>b) { double t=a; a=b; b=t; }
		int oldStart = start, oldEnd = end, oldEndMinusStart = endMinusStart;
		start = getIndex(a);
		end = getIndex(b);
		// A fit needs 2 or more samples, so a start and end on the same sample keep the last range.
		if (start==end) {
			IJ.error("Fit start and end are the same sample");
			start = oldStart;
			end = oldEnd;
		}
		// The dialog asks for a point count, so entering 5 stores 4; fewer than 2 keeps the last.
		endMinusStart = (int)gd.getNextNumber()-1;
		if (endMinusStart<1) {
			IJ.error("Minimum range should be 2 or more");
			endMinusStart = oldEndMinusStart;
		}
		// With 0, sVal prints full precision while fixedPt rounds to whole numbers.
		digits =  (int) gd.getNextNumber();
		a =gd.getNextNumber();
		b =gd.getNextNumber();
		if (a>b) { double t=a; a=b; b=t; }
		plotStart = getIndex(a);
		plotEnd = getIndex(b);
		// These settings only take effect in redoFit, which run calls after this returns true.
		decreaseRange = gd.getNextBoolean();
		fomN = gd.getNextNumber();
		fomSD = gd.getNextNumber();
		showFom = gd.getNextBoolean();
		return true;
	}

	private int askColIndex(String headings) {
		// return column to use or NOT_FOUND if canceled
		String[] colNames = tabsToList(headings);
		if (colNames.length <= 0) return NOT_FOUND;
		GenericDialog gd = new GenericDialog("Pick input column");
		// The default choice is the second heading when there are two or more, else the first.
		gd.addChoice("Field:", colNames, colNames[Math.min(1, colNames.length-1)]);
		gd.showDialog();
		if (gd.wasCanceled()) return NOT_FOUND;

		// The index counts whitespace tokens of the header line; getData shifts it by one when
		// reading rows.
		return gd.getNextChoiceIndex();
	}

	private String askColName(String headings) {
		// return column name to use or null if canceled
		String[] colNames = tabsToList(headings);
		GenericDialog gd = new GenericDialog("Pick input column");
		gd.addChoice("Field:", colNames, colNames[Math.min(1, colNames.length-1)]);
		gd.showDialog();
		if (gd.wasCanceled()) return null;

		return gd.getNextChoice();
	}

	/**
	 * Refits the current range and accepts it only on a strict FOM rise. On a false return, f,
	 * slope and intercept still hold the rejected trial, so the caller must undo the range change.
	 */
	private boolean betterFit() {
		f = doFit();
		double fom2 = getFom();

		// Keep going while adjusting fit range with
		// increases in the figure-of-merit.
		if (fom2>fom) {
			fom = fom2;
			if (showFom ) writeFomTw();
			return true;
		}
		else return false;
	}
	/**
	 * Copies the inclusive range into new arrays and fits it, giving every point the same sigma
	 * sig. It sets f, slope and intercept as side effects and also returns f; for start 3 and end
	 * 7 the fit uses 5 points.
	 */
	private Fit doFit() throws ArithmeticException {
		int m = end-start+1;
		if (m<2) throw new ArithmeticException("doFit: start>=end");
		double [] xx = new double[m];
		double [] yy = new double[m];
		double [] ss = new double[m];
		for (int i=0, j=start; j<=end; i++, j++) {
			xx[i] = x[j];
			yy[i] = y[j];
			ss[i]=sig;
		}
		if ( sig == 0 ) {
			f = new Fit(xx,yy);
		}
		else {					
			f = new Fit(xx,yy,ss);
		}
		slope = f.getB();
		intercept = f.getA();
		return f;
	}

	/**
	 * Plots samples p1 to p2, marks the two fit end points with X and draws the fitted line over
	 * the fit range only. It also sets sdhat, the residual SD over m-2 degrees of freedom, which
	 * adjustLimits and run report, so it must follow each fit.
	 */
	private PlotWindow doPlot(int p1, int p2) {
		float[] xx = new float[p2-p1+1];
		float[] yy = new float[p2-p1+1];
		for (int i=0,j=p1; j<=p2; j++,i++) {
			xx[i] = x[j];
			yy[i]=y[j];
			}			
		float [] xl = new float[] { x[start], x[end] };
		float [] yl = new float[] { y[start], y[end] };

		PlotWindow pw = new PlotWindow(GRAPH_TITLE, "time", "signal", xx, yy);
		pw.addPoints(xl, yl, PlotWindow.X);
		int m = end-start+1;
		double [] xhat = new double[m];
		double [] yhat = new double[m];
		sdhat = 0;
		for (int i=0,j=start; j<=end; j++,i++) {
			xhat[i] = x[j];
			yhat[i] = xhat[i]*slope + intercept;
			sdhat += sq(y[j]-yhat[i]);
		}
		sdhat = Math.sqrt(sdhat/(end-start+1-2));
		pw.addPoints(xhat, yhat, PlotWindow.LINE);
		pw.draw();
		return pw;
	}

	/**
	 * With digits 3, 1.23456 becomes 1234.56, rounds to 1235 and prints as 1.235.
	 */
	private String fixedPt(double x) {
		// round to the given number of decimal digits
		double mult = Math.pow(10.0, digits);
		return Double.toString(Math.rint(x * mult) / mult);
	}
	
	private void fomShowStatus() {
		IJ.showStatus("FOM: " + fixedPt(termsum) + " = " + fixedPt(term1) + "+" + fixedPt(term2) + "+" + fixedPt(term3));
	}
	
	/**
	 * Matches the trimmed name case-insensitively against the headings, then asks the table using
	 * the heading's own spelling; NOT_FOUND makes getData ask the user.
	 */
	private int getColIndex(ResultsTable rt, String colName) {
		String search = colName.trim();
		String header = rt.getColumnHeadings();
		String[] colNames = tabsToList(header);
		int i;
		for (i=0; i<colNames.length; i++) {
			if (search.equalsIgnoreCase(colNames[i])) {
				return rt.getColumnIndex(colNames[i]);
			}
		}
		return NOT_FOUND;
	}

	private boolean getData(String colTitle) {
		switch (dataSourceIndex) {
		case 0:
			// Fetch data <title> from the measurements
			ImagePlus imp = WindowManager.getCurrentImage();
			String oldTitle = title;
			if (imp!=null) title = imp.getTitle();
			if ( title==null || title.equals("") || title.equals(GRAPH_TITLE) ) {
				if ( oldTitle==null )
					title = "Results Table";
				else
					title = oldTitle;
			}
			ResultsTable rt = Analyzer.getResultsTable();
			if (rt == null) {
				IJ.error("Make results table first");
				return false;
			}			
			// getCounter gives the row count, so y gets one value per table row.
			nSamples = rt.getCounter();
			if (nSamples<=2) {
				IJ.error("The results table has "+nSamples+" points.\n"
						+"It should include more than 2 points");
				return false;
			}
			int colIndex = getColIndex(rt, colTitle);
			if ( colIndex==NOT_FOUND ) {
				String colName = askColName(rt.getColumnHeadings());
				if (colName == null) return false;
				colIndex = rt.getColumnIndex(colName);
			}
			y = rt.getColumn(colIndex);
			break;
		case 1:
			// Read <title> from a tabbed results file
			OpenDialog od = new OpenDialog("Input file", "");
			// resultsDir is kept so that readSliceTimes looks for the times file in the data
			// file's directory first.
			resultsDir = od.getDirectory();
			String filename = od.getFileName();
			if ( filename == null || filename.equals("") ) return false;
			title = filename;
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(resultsDir + filename));
			} catch (FileNotFoundException e) {
				IJ.error("File not found");
				return false;
			} catch (IOException e) {
				IJ.error(e.getMessage());
				return false;
			}
			String s = null;
			Vector v = new Vector();
			try {
				s = in.readLine();
				// The first line is the header; a blank or unmatched column name falls back to
				// asking.
				int col = inList(colTitle, s);
				if (col == NOT_FOUND) {
					col = askColIndex(s);
					if (col == NOT_FOUND) return false;
				}
				// Each data row is read one field past the header token index.
				col++;
				while((s = in.readLine()) != null) {
					String fields[] = tabsToList(s);
					v.add(Float.valueOf(fields[col]));
				}				
			} catch (IOException e) {
				IJ.error(e.getMessage());
				return false;
			} finally {
				try { in.close(); } catch (IOException e) { }
			}
			nSamples = v.size();
			// As for the table, the estimated SD needs at least 3 points.
			if (nSamples<=2) {
				IJ.error("The file has "+nSamples+" points.\n"
						+"It should include more than 2 points");
				return false;
			}
			y = new float[nSamples];
			for (int i=0;i<nSamples;i++) {
				y[i] = ((Float)v.get(i)).floatValue();
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid choice");
		}

		// The plot range defaults to all samples; readSliceTimes may later pull plotEnd in.
		plotStart=0;
		plotEnd=nSamples-1;
		return true;
	}

	/**
	 * term1 maps slope into (-1, 1): slope 1 gives 2*(pi/4)/pi = 0.5. term2 is w1 times the
	 * fraction of samples fitted, so 5 of 20 with w1 = 1 gives 0.25. term3 is w2 times sig over
	 * the residual SD, so a smaller SD scores higher when w2 is positive. It uses the slope and
	 * range of the last doFit.
	 */
	private double getFom() {
		term1 = 2*Math.atan(slope) / Math.PI;
		term2 = fomN*(end - start + 1) / nSamples;
		term3 = fomSD*sig / sdEstimate();
		termsum = term1+term2+term3;
		return termsum;
	}

	/**
	 * Returns the index of the sample nearest t, assuming x ascends. Ties go to the lower index, t
	 * below x[0] gives 0, and t above x[nSamples-1] gives the last index. With x = 0,1,2,3 and t =
	 * 1.5, index 1 is returned.
	 */
	private int getIndex(double t) {
		int i;
		for (i=0; i<nSamples && !(t<=x[i]); i++) {
			;
		}
		if (i==0) {
			return 0;
		}
		if (i>=nSamples) {
			return nSamples-1;
		}
		if (x[i]-t >= t - x[i-1]) {
			return i-1;
		}
		else {
			return i;
		}
	}

	/**
	 * Find search in the tab separated list
	 * @param search: the key, possibly blank
	 * @param list: tab delimited string of fields
	 * @return the index in the list or -1 if not found
	 */
	private int inList(String search, String list) {
		int i;
		search = search.trim();
		String[] fields = tabsToList(list);
		for (i=0; i<fields.length; i++) {
			if (search.equalsIgnoreCase(fields[i])) return i;
		}
		return NOT_FOUND;
	}

	/**
	 * Slides a window of endMinusStart+1 points over all samples and keeps the one with the
	 * largest slope, taking the earliest on ties. With 10 samples and endMinusStart 4, starts 0 to
	 * 5 are tried, ending at 4 to 9. If useFom is set, it then grows the range one sample at a
	 * time, left first and then right, keeping each step that raises the FOM, until a pass changes
	 * nothing.
	 */
	private void initialFit() {
		double bestSlope = Double.NEGATIVE_INFINITY;
		int bestStart = 0;
		// Find best contiguous set
		for (start=0; start<nSamples-endMinusStart; start++) {
			end=start+endMinusStart;
			f = doFit();
			if (slope > bestSlope) {
				bestSlope = slope;
				bestStart = start;
			}
		}
		start = bestStart;
		end = start + endMinusStart;
		// Refit, because the scan leaves f and slope from the last window tried rather than the
		// best one.
		f = doFit();
		if (!useFom) return;
		fom = getFom();
		if (showFom) {
			writeFomTw();
		}		
		while (true) {
			boolean doneOne = false;
			if (start>0) {
				start--;
				if (betterFit()) {
					doneOne = true;
				} else {
					start++;
				}
			}
			if (end<nSamples-1) {
				end++;
				if (betterFit()) {
					doneOne = true;
				}	else {
					end--;
				}
			}
			if ( !doneOne ) break;
		}
		// betterFit may have left a rejected trial in f and slope, so the kept range is refit
		// before reporting.
		f = doFit();
		fom = getFom();
		fomShowStatus();
	}

	/**
	 * Replaces the default x spacing from a table whose header names Nslices and Time columns;
	 * each row adds Nslices samples spaced by that row's Time. For rows (3, 10) and (2, 30), x
	 * becomes 0, 10, 20, 50, 80. When no file is found, equal spacing is kept and true is
	 * returned. A header missing either column returns false, which stops setup without a message.
	 */
	private boolean readSliceTimes() {
		BufferedReader in = null;
		boolean istream = false;
		if (resultsDir != null) {
			try {
				in = new BufferedReader(new FileReader(resultsDir + SLICE_TIMES_FILENAME));
				istream = true;
			} catch (IOException e) {
				// Fall through to the default directory
			}
		}
		if (!istream) {
			try {
				in = new BufferedReader(new FileReader(SLICE_TIMES_DIR + SLICE_TIMES_FILENAME));
			} catch (FileNotFoundException e) {
				// No slice times file: keep the default spacing
				return true  ;
			} catch (IOException e) {
				IJ.error(e.getMessage());
				return false;
			}
		}
		String s = null;
		try {
			s = in.readLine();
			int nSlicesColIndex = inList("Nslices", s);
			int timeColIndex = inList("Time", s);
			if ((nSlicesColIndex==NOT_FOUND) || (timeColIndex==NOT_FOUND)) {
				return false;
			}
			// Row fields are read one past the header token index, as in getData.
			nSlicesColIndex++;
			timeColIndex++;
			int i = 0;
			while((s = in.readLine()) != null)	{
				String fields[] = tabsToList(s);
				int nSlices = Integer.valueOf(fields[nSlicesColIndex]);
				float dt = Float.valueOf(fields[timeColIndex]);
				for (int j=0; j<nSlices && i<nSamples; j++, i++) {
					// x[0] keeps its value of 0
					if (i != 0) {
						x[i] = x[i-1] + dt;
					}
				}
			}
			// If the table covers fewer samples than were loaded, the extra samples are dropped
			// from fitting and plotting.
			nSamples = Math.min(nSamples, i);
			plotEnd = nSamples-1;
		} catch (IOException e) {
			IJ.error(e.getMessage());
			return false;
		} finally {
			try { in.close(); } catch (IOException e) { }
		}
		return true;
	}

	/**
	 * Refits the range set in adjustLimits. When decreaseRange is set, every subrange of at least
	 * endMinusStart+1 points inside it is tried and the best FOM wins; the full range is kept
	 * unless some subrange beats it strictly. For start 2, end 8 and endMinusStart 4, the trials
	 * are 2-8, 2-7, 2-6, 3-8, 3-7 and 4-8.
	 */
	private void redoFit() {
		// A blank line in the FOM table separates this pass from earlier trials.
		writeNlFomTw();
		f = doFit();
		fom = getFom();
		if (decreaseRange) {
			int s = start;
			int e = end;
			int bestStart = start;
			int bestEnd = end;
			double bestFom = fom;
			while ( e-start>=endMinusStart ) {
				end = e;
				while ( end-start>=endMinusStart ) {
					f = doFit();
					fom = getFom();
					if (showFom) {
						writeFomTw();
					}
					if ( fom>bestFom) {
						bestFom = fom;
						bestStart = start;
						bestEnd = end;
					}
					end--;
				}
				start++;
			}
			// The search moved start and end, so the best range is restored and refit.
			start = bestStart;
			end = bestEnd;
			f = doFit();
			fom = getFom();
		}
		fomShowStatus();
		return;
	}

	/* (non-Javadoc)
	 * @see ij.plugin.PlugIn#run(java.lang.String)
	 */
	public void run(String arg) throws IllegalArgumentException {
		// Any argument containing "about" shows help instead of fitting.
		String argument = arg.toLowerCase();

		if (argument.indexOf("about")>=0) {
			showAbout();
			return;
		}
		// IJ.register keeps the class loaded, so the static settings survive between runs.
		IJ.register(Fit_LineTP.class);
		if (!setup(argument)) return;
		initialFit();
		// The first plot must come before adjustLimits, which reports the sdhat set here.
		PlotWindow pw = doPlot(plotStart, plotEnd);
		// Repeat if fit-limits adjusted
		while ( adjustLimits(f) ) {
			redoFit();
			pw.close();
			pw = doPlot(plotStart, plotEnd);
		}
		// start and end are written as sample indices, not x values.
		String results = title
		+ "\t" + sVal(slope)
		+ "\t" + sVal(intercept)
		+ "\t" + sVal(f.getChi2())
		+ "\t" + sVal(f.getQ())
		+ "\t" + sVal(start)
		+ "\t" + sVal(end)
		+ "\t" + sVal(sdhat)
		+ "\t" + sVal(sig) ;

		// Appends to the open summary window, or opens a new one with headings when it is closed.
		if (tw != null && tw.isVisible()) tw.getTextPanel().appendLine(results);
		else tw = new TextWindow("Fit Line Results", "Name"
				+"\tSlope"
				+"\tIntercept"
				+"\tChi-sq"
				+"\t1-P"
				+"\tStart"
				+"\tEnd"
				+"\tEstSD"
				+"\tSD", 
				results, 600,200);
	}

	private String sVal(double x) {
		// return fixed point string accurate to given number of decimal digits
		if (Fit_LineTP.digits<=0) return Double.toString(x);
		double mult = Math.pow(10d, Fit_LineTP.digits);
		return Double.toString(Math.rint(x*mult)/mult);
	}
	
	/**
	 * @return std deviation of y relative to the fitted line y=b0+b1*x
	 */
	private double sdEstimate() {
		double sumsq=0;
		double x0, y0;

		for (int i=start; i<=end; i++) {
			x0 = x[i];
			y0 = x0*slope + intercept;
			sumsq += sq(y[i] - y0);
		}
		// Divides by the point count minus 2 degrees of freedom, as doPlot does for sdhat.
		return Math.sqrt(sumsq/(end-start+1-2));
	}
	
	/**
	 * Loads y before x exists, since nSamples is only known after getData. x starts at 0 with step
	 * inc, then readSliceTimes may replace it and trim nSamples, so the range check waits until
	 * after.
	 */
	private boolean setup(String arg) throws IllegalArgumentException {
		String dataSourceList[] = {
			"Results table",
			"File"
		};

		GenericDialog gd = new GenericDialog("Straight Line Fit");		
		gd.addChoice("Data source", dataSourceList, dataSourceList[dataSourceIndex]);
		gd.addStringField("Data column (<blank> for select)","Mean");
		gd.addMessage("The \"true Standard Deviation\" is the SD due to noise in the data.\n"
				+ "For a \"true SD\" = 1, Chi-sq is the error SS.\n"
		+ "Fitting is described in Numerical Recipes 15.2");
		gd.addNumericField("True SD", sig, 3);
		gd.addMessage("First, the " + (endMinusStart + 1) + " points with the largest slope is found.  Optionally,\n"
				+"points are added to the fit range so long as the FOM increases."
		);
		gd.addNumericField("Initial points in fit range", endMinusStart+1.0, 0);
		gd.addCheckbox("Increase range using figure-of-merit, FOM.", useFom);
		gd.addMessage("FOM = arctan(slope) + w1*fitPoints/allPoints + w2*SD/Est. SD");
		gd.addNumericField("Weight for # of points in fit, w1", fomN, 3);
		gd.addNumericField("Weight for estimated SD, w2",  fomSD, 3);
		gd.addCheckbox("Show FOM values", showFom);
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		dataSourceIndex = gd.getNextChoiceIndex();
		if (!getData(gd.getNextString())) return false;
		x = new float[nSamples];
		x[0] = 0;
		sig = gd.getNextNumber();
		endMinusStart = (int)gd.getNextNumber()-1;
		for (int i=1; i< nSamples; i++) {
			x[i] = x[i-1] + inc;
		}
		if ( !readSliceTimes() ) return false;		
		// A fit needs 2 or more points, and no more than there are samples.
		if (endMinusStart<1 || endMinusStart>=nSamples) {
			IJ.error("Initial points in fit range should be from 2 to "+nSamples);
			return false;
		}
		useFom = gd.getNextBoolean();
		fomN = gd.getNextNumber();
		fomSD = gd.getNextNumber();
		showFom = gd.getNextBoolean();
		return true;				
	}

	private void showAbout() {
		IJ.showMessage("About Fit_LineTP",
				"Fit_LineTP fits a line to a set of data points in the results\n" +
				"table or in a file saved from a results table.  The y-values\n"+
				"come from a column in the results.  The x-values come from a\n" +
				"file, " + SLICE_TIMES_FILENAME + ", in 1) the same directory as the data,\n" +
				"or 2) in plugins\\NucMed\\.  The table lines have slice groups\n" +
				"with nSlices slices of duration, Time.  If there is no\n" +  
				"FitSliceTimes file, then 3) all trames have the same spacing.\n" +    
				"The fitting algorithm is described in Numerical Recipes 15.2.");
	}

	private double sq(double x) {
		return x*x;
	}

	/** Split string into whitespace delimited fields  */
	private String[] tabsToList(String s) {
		// StringTokenizer with default delimiters splits on any whitespace and skips empty fields,
		// so empty cells between tabs yield no field.
		StringTokenizer st = new StringTokenizer(s);
		int nt = st.countTokens();
		String[] v = new String[nt];
		for (int i=0; i<nt; i++) {
			v[i] = st.nextToken();
		}
		return v;
	}	
	
	/**
	 * Writes one row per FOM trial: the range indices, the total and its three terms.
	 */
	private void writeFomTw() {
		String line = sVal(start)
		+ "\t" + sVal(end)
		+ "\t" + sVal(fom)
		+ "\t" + sVal(term1)
		+ "\t" + sVal(term2)
		+ "\t" + sVal(term3)
		;
		if (fomTw != null && fomTw.isVisible()) {
			fomTw.getTextPanel().appendLine(line);
		}
		else {
			fomTw = new TextWindow("FOM Values",
					"Start"
					+"\tEnd"
					+"\tFOM"
					+"\tTerm1"
					+"\tTerm2"
					+"\tTerm3",
					line, 350, 200); 
		}
	}

	private void writeNlFomTw() {
		if (fomTw != null && fomTw.isVisible()) {
			fomTw.getTextPanel().appendLine(" ");
		}
		return;
	}
}
