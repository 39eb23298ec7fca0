package com.dalmeria.studio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Debug server for the hierarchy viewer: listens on the local port 4939 (reach it with
 * "adb forward tcp:4939 tcp:4939") and answers one command a connection:
 * LIST (the windows), GET_FOCUS (the focused window) and DUMP hash (the view tree of a
 * window, ffffffff for the focused one). Each answer ends with "DONE.".
 */
public class ViewServer implements Runnable {

	private static final int PORT = 4939;

	private static ViewServer mInstance = null;

	/* Decor view of each window with its title */
	private final Map<View, String> mWindows = new LinkedHashMap<View, String>();
	private View mFocusedWindow = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the shared server, starting it at the first call.
	 *
	 * @param context The current context
	 * @return ViewServer
	 */
	public static synchronized ViewServer get(Context context) {
		if (mInstance == null) {
			mInstance = new ViewServer();
			Thread thread = new Thread(mInstance, "ViewServer");
			thread.setDaemon(true);
			thread.start();
		}
		return mInstance;
	}

	public void addWindow(Activity activity) {
		synchronized (mWindows) {
			mWindows.put(activity.getWindow().getDecorView(), activity.getPackageName() + "/" + activity.getClass().getName());
		}
	}

	public void removeWindow(Activity activity) {
		View window = activity.getWindow().getDecorView();
		synchronized (mWindows) {
			mWindows.remove(window);
			if (mFocusedWindow == window) {
				mFocusedWindow = null;
			}
		}
	}

	public void setFocusedWindow(Activity activity) {
		synchronized (mWindows) {
			mFocusedWindow = activity.getWindow().getDecorView();
		}
	}

	@Override
	public void run() {
		ServerSocket server;
		try {
			server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.w("ViewServer", "Could not open port " + PORT, e);
			return;
		}
		while (true) {
			try {
				Socket client = server.accept();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					Writer out = new OutputStreamWriter(client.getOutputStream());
					String command = in.readLine();
					if (command != null) {
						out.write(answer(command.trim()));
					}
					out.flush();
				} finally {
					client.close();
				}
			} catch (Exception e) {
				Log.w("ViewServer", "Connection failed", e);
			}
		}
	}

	/* Answers a command, on the main thread since it reads views */
	private String answer(final String command) throws Exception {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() {
				StringBuilder answer = new StringBuilder();
				synchronized (mWindows) {
					if (command.equals("LIST")) {
						for (Map.Entry<View, String> window : mWindows.entrySet()) {
							answer.append(Integer.toHexString(System.identityHashCode(window.getKey()))).append(' ').append(window.getValue()).append('\n');
						}
					} else if (command.equals("GET_FOCUS")) {
						if (mFocusedWindow != null && mWindows.containsKey(mFocusedWindow)) {
							answer.append(Integer.toHexString(System.identityHashCode(mFocusedWindow))).append(' ').append(mWindows.get(mFocusedWindow)).append('\n');
						}
					} else if (command.startsWith("DUMP ")) {
						String hash = command.substring(5).trim();
						View window = hash.equals("ffffffff") ? mFocusedWindow : null;
						for (View view : mWindows.keySet()) {
							if (Integer.toHexString(System.identityHashCode(view)).equals(hash)) {
								window = view;
							}
						}
						if (window != null) {
							dump(answer, window, 0);
						}
					}
				}
				return answer.append("DONE.\n").toString();
			}
		});
		mHandler.post(task);
		return task.get();
	}

	/* Writes a view and its children, one a line, indented by depth */
	private static void dump(StringBuilder out, View view, int depth) {
		for (int i = 0; i < depth; i++) {
			out.append(' ');
		}
		out.append(view.getClass().getName()).append('@').append(Integer.toHexString(System.identityHashCode(view))).append(' ');
		String id = "NO_ID";
		if (view.getId() != View.NO_ID) {
			try {
				id = "id/" + view.getResources().getResourceEntryName(view.getId());
			} catch (Resources.NotFoundException e) {
				id = Integer.toString(view.getId());
			}
		}
		property(out, "mID", id);
		property(out, "getVisibility()", view.getVisibility() == View.VISIBLE ? "VISIBLE" : view.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE");
		property(out, "mLeft", view.getLeft());
		property(out, "mTop", view.getTop());
		property(out, "getWidth()", view.getWidth());
		property(out, "getHeight()", view.getHeight());
		out.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(out, group.getChildAt(i), depth + 1);
			}
		}
	}

	/* Writes name=length,value as the hierarchy viewer reads it */
	private static void property(StringBuilder out, String name, Object value) {
		String text = String.valueOf(value);
		out.append(name).append('=').append(text.length()).append(',').append(text).append(' ');
	}
}
