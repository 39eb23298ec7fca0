/*
 * Measures elapsed wall-clock milliseconds under string codes, logging them with the tag "TIMER".
 * Its static methods all use one lazily created shared instance. start and close time a single
 * span: start records the current time, replacing any span under that code, and close logs the
 * elapsed time and forgets the code. startLoop and endLoop add repeated spans into a total kept
 * under each code, and printLoops logs every total. A close or endLoop for a code never started
 * logs a warning.
 */
package com.dalmeria.studio;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Timer {
	private static Timer mInstance;
	private final HashMap<String, TimerSub> mLoops;
	private final HashMap<String, TimerSub> mStack;
	private static final String LOG_TAG = "TIMER";

	/**
	 * A running total plus the start of the current span, both in milliseconds.
	 */
	private class TimerSub {
		private final String mCode;
		private long mTotal;
		private long mStartTime;

		public TimerSub(String code) {
			mTotal = 0;
			mCode = code;
			mStartTime = System.currentTimeMillis();
		}

		public void reset() {
			mStartTime = System.currentTimeMillis();
		}

		public long increment() {
			// Adds the time since mStartTime without moving mStartTime. For example, a start at
			// 1000 and calls at 1300 and 1500 add 300 and then 500, for 800 in all.
			mTotal += System.currentTimeMillis() - mStartTime;
			return mTotal;
		}

		public void print() {
			// Logs the total including the span still open, since it calls increment.
			Log.i(LOG_TAG, mCode + ": " + increment());
		}
	}

	/**
	 * The static methods use only this shared instance; objects built with the public constructor
	 * are separate from it.
	 */
	private static Timer getInstance() {
		if (mInstance == null) {
			mInstance = new Timer();
		}
		return mInstance;
	}
	
	public Timer() {
		mStack = new HashMap<>();
		mLoops = new HashMap<>();
	}
	
	public static void start(String code) {
		Timer aTimer = Timer.getInstance();
		
		aTimer.mStack.put(code, Timer.getInstance().new TimerSub(code));
	}
	
	public static void close(String code) {
		Timer aTimer = Timer.getInstance();
		TimerSub sub = aTimer.mStack.get(code);
		
		if (sub != null) {
			sub.print();
			aTimer.mStack.remove(code);
		} else {
			Log.w(LOG_TAG, "Timer `" + code + "` not found");
		}
	}

	public static void startLoop(String code) {
		Timer aTimer = Timer.getInstance();
		TimerSub sub = aTimer.mLoops.get(code);

		if (sub == null) {
			// A loop timer is created on first use and kept across later startLoop calls.
			sub= Timer.getInstance().new TimerSub(code);
			aTimer.mLoops.put(code, sub);
		}

		sub.reset();
	}

	public static void endLoop(String code) {
		Timer aTimer = Timer.getInstance();
		TimerSub sub = aTimer.mLoops.get(code);

		if (sub != null) {
			// Adds the time since the latest startLoop for this code to the total.
			sub.increment();
		} else {
			Log.w(LOG_TAG, "Timer `" + code + "` not found");
		}
	}

	public static void printLoops() {
		Timer aTimer = Timer.getInstance();

		Set set = aTimer.mLoops.entrySet();
		Iterator i = set.iterator();

		while(i.hasNext()){
			Map.Entry<String, TimerSub> item = (Map.Entry<String, TimerSub>)i.next();
			// HashMap gives no fixed order, so totals may log in any order.
			Log.i(LOG_TAG, " - " + item.getKey() + ": " + item.getValue().mTotal);
		}
	}
}
