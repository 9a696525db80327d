/*
 * Prints replication progress through Platform.log and uses ProgressEvaluator for percentages,
 * rates and remaining time. init supplies the title and message for the start line, and beginTask
 * starts the clock and sets the estimate. updateTask prints the start line once and then at most
 * one update every two seconds. endTask prints a last update and a summary, then resets so the
 * instance can report the next task.
 */
package com.pelmerio.jsonstore.replication;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.tasks.TaskProgress;
import com.pelmerio.commons.util.DateTimePeriod;
import com.pelmerio.commons.util.ProgressEvaluator;
import com.pelmerio.commons.util.StringUtil;

import java.text.DateFormat;
import java.util.Date;

/**
 * This is a simple command-line replication progress indicator.
 */
public class ConsoleReplicationProgress extends TaskProgress {
	private DateFormat df;
	private String label;
	/**
	 * Last count printed; emitUpdate skips a count equal to it, so endTask does not repeat an
	 * update that was just printed.
	 */
	private int lastProcessed;
	/**
	 * Stays true until emitBegin runs, so the start line is printed only once per task.
	 */
	private boolean emitStartMsg;
	/**
	 * Minimum number of milliseconds between two printed updates.
	 */
	private long updateDelay;
	private long lastUpdateTime;
    private String title;
    private String message;
    private ProgressEvaluator eval;
    
    public ConsoleReplicationProgress() {
    	this.df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    	this.eval = new ProgressEvaluator();
    	initLabel(null);
    	this.updateDelay = 2000;
    	this.reset();
    }
	public ConsoleReplicationProgress(String label, boolean verbose) {
    	this.df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    	this.eval = new ProgressEvaluator();
    	initLabel(label);
    	this.updateDelay = 2000;
    	this.reset();
	}
	
	private void reset() {
		// With -1, now minus lastUpdateTime is far above updateDelay, so the first update after a
		// reset always prints.
		this.lastUpdateTime = -1;
		this.emitStartMsg = true;
		this.lastProcessed=0;
	}
	private void initLabel(String label) {
		// Example: "sync" becomes "[sync]:", and a null or empty label becomes no prefix at all.
		this.label = StringUtil.isNotEmpty(label) ? '['+label+"]:" : "";		
	}

	public ProgressEvaluator getEval() {
		return eval;
	}
    
	//--------------------------------------------------------------------------------
	// Overides
	//-------------------------------------------------------------------------------- 
	@Override
	public void init(String title, String message) {
		this.title = title;
		this.message = message;
	}
	@Override
	public void notify(Object notified) {
		print(StringUtil.toString(notified));
	}
	@Override
	public void beginTask(int estimated, Object status) {
		eval.setStartTime(System.currentTimeMillis());
		eval.setEstimated(estimated);
		// With an estimate of zero or less the start line is deferred, and the first updateTask
		// prints it instead.
		if(estimated>0) { 
			emitBegin(StringUtil.toString(status));
		}
	}
	@Override
	public boolean updateTask(int processed, Object status) {
		if(emitStartMsg) {
			emitBegin(StringUtil.toString(status));
		}
		long now = System.currentTimeMillis();
		if(shouldPrintUpdate(now,processed)) {
			emitUpdate(processed, StringUtil.toString(status));
			this.lastUpdateTime = now;
		}
		// Always returns false.
		return false;
	}
	@Override
	public void endTask(int processed, Object status) {
		// When processed is 0, nothing is printed and only the state is reset.
		if(processed>0) {
			emitUpdate(processed, StringUtil.toString(status));			
			emitEnd(processed,StringUtil.toString(status));
		}
		reset();
	}
	
	//--------------------------------------------------------------------------------
	// Output
	//-------------------------------------------------------------------------------- 
	protected void emitBegin(String status) {
		int estimated = eval.getEstimated();
		// Logs directly rather than through print, so a subclass that overrides print does not
		// change the start line.
		Platform.log("{0}Started {1}, {2}, estimated entries: {3} [{4}]", label, title, message, estimated, df.format(new Date()));
		this.emitStartMsg = false;
	}
	protected void emitEnd(int processed, String status) {
		int estimated = eval.getEstimated();
		long time = eval.timeEllapsed();
		long rate = eval.rate(processed);
		print("+++ Finished, {0} processed (estimated {1}, time {2}, avg rate {3}/s)", processed, estimated, DateTimePeriod.formatPeriod(time,'s'), rate);
	}
	protected void emitUpdate(int processed, String status) {
		if(processed!=this.lastProcessed) {
			this.lastProcessed = processed;
			int estimated = eval.getEstimated();
			int percent = eval.percentCompleted(processed);
			long remaining = eval.remainingTime(processed);
			long rate = eval.rate(processed);
			long instantRate = eval.instantRate(processed);
			print("{0} processed, {1}% (total {2}, remaining time {3}, avg rate {4}/s, instant rate {5}/s)", processed, percent, estimated, DateTimePeriod.formatPeriod(remaining,'s'), rate, instantRate);
		}
	}

	protected boolean shouldPrintUpdate(long now, int processed) {
		if(lastUpdateTime==0) return true;
		long ellapsed = (now-lastUpdateTime);
		// Example: after a print at 10000 ms, an update at 11500 is skipped (1500 < 2000) and one
		// at 12000 prints.
		if(ellapsed<updateDelay) return false;
		return true;
	}
	protected void print(String msg, Object... params) {
		Platform.log(msg,params);
	}
}
