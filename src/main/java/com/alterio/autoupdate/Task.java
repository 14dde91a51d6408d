/*
 * Base of the update's steps: a subclass does the work, records progress through the setters, and
 * reports failures to errorCallBack with a code. Both kinds of report reach the game from the main
 * thread through mHandler. The handler reads the volatile fields when it handles the message, so
 * the game gets the values current at that moment, not those current when the message was posted.
 */
package com.alterio.autoupdate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * One step of the resource update, run by a subclass. Progress (message 10000024) and error codes
 * go through mHandler on the main thread, which hands them to the game as "taskId|progress|overall"
 * (OnTaskProgress) or "taskId|code|errorText" (OnTaskError).
 */
public abstract class Task {
	protected int taskId;
	protected int taskType;
	protected volatile String errorText;
	/** The share of the whole update this task stands for, out of 100. */
	protected int totalProcess = 100;
	private volatile int currentProcess;
	private volatile int currentTotalProcess;

	protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10000024) {
				UnityPlayer.UnitySendMessage("GameMain", "OnTaskProgress", taskId + "|" + currentProcess + "|" + currentTotalProcess);
			} else {
				UnityPlayer.UnitySendMessage("GameMain", "OnTaskError", taskId + "|" + msg.what + "|" + errorText);
			}
		}
	};

	public Task(int taskId) {
		this.taskId = taskId;
	}

	public void start() {
		// Clears the text of the previous run, so an error sent without a new text reaches the
		// game as null.
		errorText = null;
	}

	public abstract void doing();

	public abstract void update();

	public void retry() {
		Log.d("DDLLog", "task " + taskId + " retried");
	}

	public void completedCallBack() {
		Log.d("DDLLog", "task " + taskId + " completed");
	}

	public void errorCallBack(int code) {
		// The code itself becomes the message's what, so any code other than 10000024 is reported
		// as an error; set errorText before calling, since the handler reads it later on the main
		// thread.
		mHandler.sendEmptyMessage(code);
	}

	public int getCurrentProcess() {
		return currentProcess;
	}

	public void setCurrentProcess(int currentProcess) {
		this.currentProcess = currentProcess;
	}

	public void setCurrentTotalProcess(int currentTotalProcess) {
		this.currentTotalProcess = currentTotalProcess;
	}

	public int getTotalProcess() {
		return totalProcess;
	}
}
