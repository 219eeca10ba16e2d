/*
 * Runs the Fit_LineTP plug-in end to end, as ImageJ would. Each test fills the shared Results
 * table, or writes files to a temporary folder, then starts the plug-in on its own thread. The
 * test thread then waits for each dialog by title, fills it and presses OK or Cancel, in the order
 * the plug-in shows them. Outcomes are read back as the last tab-separated line of the "Fit Line
 * Results" window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job as ImageJ runs it: the plug-in on its own thread, its dialogs answered from here. Y
 * rises from index 5 to 10 between two noisy plateaus.
 */
public class Fit_LineTPTest {
	private static final double[] Y = {1, 0, 1, 0, 1, 10, 20, 31, 40, 50, 61, 60, 61, 60, 61};
	private static final String RESULTS = "Fit Line Results";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void resultsTableFitsTheRisingRun() throws Exception {
		fillResultsTable(Y);
		// The fit over indices 5..10 has Sxy = 177 and Sxx = 17.5 about x = 7.5, so its slope is
		// 177/17.5 = 10.114. Columns 5 and 6 are compared with that range.
		String[] r = run(0).split("\t");
		assertEquals("10.114", r[1]);
		assertEquals("5.0", r[5]);
		assertEquals("10.0", r[6]);
	}

	@Test
	public void fileUsesSliceTimesBesideIt() throws Exception {
		StringBuilder data = new StringBuilder(" \tMean\n");
		for (int i=0; i<Y.length; i++) data.append(i+1).append('\t').append(Y[i]).append('\n');
		write("counts.xls", data.toString());
		// One row gives 15 slices a time step of 2.0, so x runs in steps of 2 and the slope from
		// the rise becomes 10.114/2.
		write("FitSliceTimes.txt", " \tNslices\tTime\n1\t15\t2.0\n");
		// With this set, the file prompt is a Swing chooser, which chooseFile reaches through its
		// JDialog.
		Prefs.useJFileChooser = true;
		String[] r = run(1).split("\t");
		assertEquals("counts.xls", r[0]);
		// Time steps of 2 halve the slope per sample
		assertEquals("5.057", r[1]);
		assertEquals("5.0", r[5]);
		assertEquals("10.0", r[6]);
	}

	@Test
	public void adjustLimitsSearchesSubRangesForBestFom() throws Exception {
		String[] r = adjust(false, "2", "12", "5", true);
		// Starts 2..8 with ends from 12 down to start+4: 7+6+...+1 ranges
		assertEquals(28, panel("FOM Values").getLineCount());
		// The rising run has the greatest FOM of them
		assertEquals("5.0", r[5]);
		assertEquals("10.0", r[6]);
	}

	@Test
	public void adjustLimitsKeepsTheLastRangeForOneSample() throws Exception {
		// Start and end on one sample, and a minimum range of 1, with the search
		String[] r = adjust(true, "3", "3", "1", false);
		assertEquals("5.0", r[5]);
		assertEquals("10.0", r[6]);
	}

	@Test
	public void badInputEndsTheRunWithAnError() throws Exception {
		// Two samples leave no degrees of freedom for a line fit.
		endsWithError(new double[] {1, 2}, "5", "more than 2 points");
		// 16 initial points of 15 samples
		endsWithError(Y, "16", "Initial points");
	}

	private static void endsWithError(double[] y, String points, String message) throws Exception {
		fillResultsTable(y);
		TextPanel tp = panel(RESULTS);
		// Recorded so the final check proves the failed run appended no result line.
		int before = tp==null ? 0 : tp.getLineCount();
		Thread t = start();
		answer("Straight Line Fit", gd -> {
			setup(gd, 0, false);
			set(gd.getNumericFields(), 1, points);
		}, true);
		// The 10 s join and the isAlive check show that the plug-in returned, rather than waiting
		// on a dialog nobody answers.
		t.join(10000);
		assertFalse(t.isAlive());
		// A null message becomes "null", so the check fails instead of throwing.
		assertTrue(String.valueOf(IJ.getErrorMessage()).contains(message));
		tp = panel(RESULTS);
		assertEquals(before, tp==null ? 0 : tp.getLineCount());
	}

	/** Fits from source 0 (Results table) or 1 (counts.xls), widening by FOM, and cancels Adjust. */
	private String run(int source) throws Exception {
		Thread t = start();
		answer("Straight Line Fit", gd -> setup(gd, source, true), true);
		// Only a file source shows the chooser, between the two dialogs.
		if (source == 1) chooseFile(new File(dir.getRoot(), "counts.xls"));
		// Cancelling here is what lets the plug-in finish.
		answer("Adjust Fit Limits", null, false);
		t.join(10000);
		assertFalse(t.isAlive());
		return lastLine();
	}

	/**
	 * Fits the Results table, answers Adjust Fit Limits once with fit start, end and minimum range
	 * and the search on, and cancels the next one.
	 */
	private static String[] adjust(boolean useFom, String from, String to, String min, boolean showFom)
			throws Exception {
		fillResultsTable(Y);
		Thread t = start();
		answer("Straight Line Fit", gd -> setup(gd, 0, useFom), true);
		answer("Adjust Fit Limits", gd -> {
			set(gd.getNumericFields(), 1, from);
			set(gd.getNumericFields(), 2, to);
			set(gd.getNumericFields(), 3, min);
			set(gd.getCheckboxes(), 0, true);
			set(gd.getCheckboxes(), 1, showFom);
		}, true);
		answer("Adjust Fit Limits", null, false);
		t.join(10000);
		return lastLine().split("\t");
	}

	private static Thread start() {
		Thread t = new Thread(() -> IJ.runPlugIn("Fit_LineTP", ""));
		t.start();
		return t;
	}

	/** Source, column Mean, SD 1, 5 points, weights 1, no FOM values. */
	private static void setup(GenericDialog gd, int source, boolean useFom) {
		((Choice)gd.getChoices().get(0)).select(source);
		set(gd.getStringFields(), 0, "Mean");
		String[] numbers = {"1", "5", "1", "1"};
		for (int i=0; i<numbers.length; i++) set(gd.getNumericFields(), i, numbers[i]);
		set(gd.getCheckboxes(), 0, useFom);
		set(gd.getCheckboxes(), 1, false);
	}

	private static void set(java.util.Vector<?> fields, int i, Object value) {
		Object field = fields.get(i);
		// Any field that is not a TextField is taken to be a Checkbox, so a mismatched value type
		// throws ClassCastException.
		if (field instanceof TextField) ((TextField)field).setText((String)value);
		else ((Checkbox)field).setState((Boolean)value);
	}

	/** Waits for the dialog, fills it, and presses OK or Cancel. */
	private static void answer(String title, Consumer<GenericDialog> fill, boolean ok) throws Exception {
		GenericDialog gd = await(GenericDialog.class, title);
		if (fill != null) fill.accept(gd);
		Object button = gd.getButtons()[ok ? 0 : 1];
		// The press is delivered on the event dispatch thread and completes before returning. A
		// later await therefore does not pick up this dialog again.
		EventQueue.invokeAndWait(() -> gd.actionPerformed(
				new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "")));
	}

	private static void chooseFile(File file) throws Exception {
		JDialog d = await(JDialog.class, "Input file");
		// The chooser is taken to be the first component of the dialog's content pane.
		JFileChooser fc = (JFileChooser)d.getContentPane().getComponent(0);
		EventQueue.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	private static <T extends Window> T await(Class<T> type, String title) throws InterruptedException {
		// 200 tries at 50 ms give about the same 10 s limit as the joins.
		for (int i=0; i<200; i++) {
			T w = find(type, title);
			if (w != null) return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	private static <T extends Window> T find(Class<T> type, String title) {
		for (Window w : Window.getWindows()) {
			// Only dialogs and frames have titles here; other windows get null and never match.
			String t = w instanceof Dialog ? ((Dialog)w).getTitle() : w instanceof Frame ? ((Frame)w).getTitle() : null;
			// isShowing skips windows that are hidden or disposed but still listed by getWindows.
			if (type.isInstance(w) && w.isShowing() && title.equals(t)) return type.cast(w);
		}
		return null;
	}

	private static TextPanel panel(String title) {
		TextWindow tw = find(TextWindow.class, title);
		return tw==null ? null : tw.getTextPanel();
	}

	private static String lastLine() {
		TextPanel tp = panel(RESULTS);
		assertNotNull(tp);
		// The last line holds the newest fit, since earlier tests may have left lines in the same
		// window.
		return tp.getLine(tp.getLineCount()-1);
	}

	private static void fillResultsTable(double[] y) {
		ResultsTable rt = Analyzer.getResultsTable();
		// The reset drops rows left by an earlier test, and each value is then added as a row of
		// its own under Mean.
		rt.reset();
		for (double v : y) {
			rt.incrementCounter();
			rt.addValue("Mean", v);
		}
	}

	private void write(String name, String text) throws IOException {
		try (FileWriter w = new FileWriter(new File(dir.getRoot(), name))) {
			w.write(text);
		}
	}
}
