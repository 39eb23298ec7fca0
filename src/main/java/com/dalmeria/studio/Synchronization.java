/*
 * Pulls a server change feed and writes it into local SQL models, keyed by table name.
 * execute(Integer, SyncListener) reads the last sync time, requests JSON from defineURL plus
 * "/time:" and that time, and checks the reply in readBasic. It then collects each table's change
 * list into mTables and lets the listener replace that list. apply saves every table through its
 * model and stores the server's new time only while mSuccessfull holds. executeAsync runs the same
 * steps on a RemoteAsyncTask and maps each outcome to a listener callback; mWorking turns away
 * overlapping runs on one instance.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class Synchronization extends XMLNode {
	/**
	 * Preference key under which apply stores the server's sync time as a 14-digit string.
	 */
	public final static String SHARED_KEY_LAST_UPDATE = "sync_time";
	/**
	 * Returned when no time is stored; it has the fourteen digits the format check in execute
	 * requires.
	 */
	public final static String DEFAULT_TIME = "19700101000000";
	
	private final Context mContext;
	private String mTime;
	/**
	 * Taken from the feed's "sync.changes" value, not from counting the rows that are applied.
	 */
	private int mTotalRecords;
	private Record mDataRoot;
	private Record mDataMeta;
	private Record mDataAppversion;
	private String mDataMessage;
	/**
	 * Filled once in the constructor; apply looks up each incoming table here by name.
	 */
	private final HashMap<String, SQLModel> mTableModels;
	/**
	 * The private execute appends to this list, and onAfterExecute may replace it.
	 */
	private ArrayList<SynchronizationTable> mTables;

	// When set, used instead of the stored synchronization time
	private static String mForceTime = null;
	/**
	 * True while the private execute runs; a second call meanwhile returns -1 at once.
	 */
	private boolean mWorking;
	/**
	 * Cleared by a failed fetch, a failed package lookup, a failing record execute or an
	 * unfinished async result; apply stores the new time only while this is still true.
	 */
	private boolean mSuccessfull;

	public Synchronization(Context context) {
		mWorking = false;
		mTables = new ArrayList<>();
		mTableModels = new HashMap<>();
		mContext = context;
		mSuccessfull = true;
		mTotalRecords = 0;
		mTime = null;

		SQLModel aModels[] = defineUsedModels(mContext);
		int t;
		for (t=0; t<aModels.length; t++) {
			// Models sharing a table name overwrite one another, so the last one in the array
			// wins.
			mTableModels.put(aModels[t].getTable().getName(), aModels[t]);
		}
	}

	protected abstract String defineURL(Context context);
	protected abstract SQLModel[] defineUsedModels(Context context);

	/**
	 * Returns the server's change count, or -1 if a run is already in progress; any failure clears
	 * mWorking before the exception is rethrown.
	 */
	private int execute(Record postData) throws Exception {
		if (mWorking)
			return -1;

		mWorking = true;
		mSuccessfull = true;

		try {
			Record sReturn;
			String sURL;

			mTotalRecords = 0;
			mTime = getLastSyncTime(mContext);
			// Reduces a stored value to its digits, so separators such as dashes, spaces or colons
			// do not fail the check below.
			mTime = mTime.replaceAll("[^0-9]", "");
			
			// matches() must cover the whole string, so the value must be exactly fourteen digits;
			// fifteen digits also throw below.
			if (mTime.matches("^[0-9]{14}")) {
				sURL = defineURL(mContext) + "/time:" + mTime;
				
				// Request the data
				sReturn = RemoteContent.readJSON(sURL, postData, mContext);

				// Read Basic
				Record oData = new Record(sReturn);
				LogCat.info("Synchornization: " + sURL);
				// readBasic either returns null or throws, so this branch runs for every reply it
				// accepts.
				if (this.readBasic(oData) == null) {
					// Sync Data
					mTime = mDataRoot.getRecord("sync").get("time");
					LogCat.info("    Synchronized at: " + mTime);
					mTotalRecords = mDataRoot.getRecord("sync").getInt("changes");
					LogCat.info("    Total records: " + mTotalRecords);

					mDataMessage = mDataRoot.get("message");
				   
				    if (mDataMessage != null && !mDataMessage.equals(""))
				    	LogCat.info("    Message: " + mDataMessage);
				    else
				    	LogCat.info("    No message from the feed");

					Object rSyncData = mDataRoot.getRecord("sync").getObject("data");

					// Only a non-empty Record yields tables; any other "data" value leaves mTables
					// as it was.
					if (rSyncData instanceof Record && !((Record)rSyncData).isEmpty()) {
						Record aRecords = (Record)rSyncData;
						RecordSet aSync;
						
						aSync = aRecords.getRecordSet("table");
						for (Record sync: aSync) {
							// Each "table" entry must carry "name", "cache" and "records"; a table
							// with a positive cache value is truncated after saving.
							mTables.add(new SynchronizationTable(sync.get("name"), sync.getInt("cache"), sync.getRecordSet("records")));
						}
					}
					LogCat.info("-------------------");
				}
			} else {
				throw new Exception("Supplied time is not in the valid format");
			}
		} catch (Exception e) {
			mSuccessfull = false;
			// Resetting the flag here lets the same instance run again after a failure.
			mWorking = false;
			throw e;
		}

		mWorking = false;
		return mTotalRecords;
	}

	/**
	 * One table's changes from the feed, each one wrapped as a SynchronizationRecord.
	 */
	public class SynchronizationTable {
		private final ArrayList<SynchronizationRecord> mRecords;
		private final String mName;
		private final Integer mCache;

		public SynchronizationTable(String tableName, Integer Cache, RecordSet Records) {
			mRecords = new ArrayList<>();
			mName = tableName;
			mCache = Cache;

			for (Record record: Records)
				mRecords.add(new SynchronizationRecord(record.getInt("id"), record.get("type"), record.getRecord("fields")));
		}
		
		/**
		 * Deletes run at once, in feed order, while inserts and updates are collected and saved in
		 * one saveAll afterwards, so every delete in a batch runs before its saves. Returns the
		 * number of change entries, or null when no model is given.
		 */
		public Integer synchronize(SQLModel Model) throws InvalidKeyException, IOException {
			RecordSet aRecords = new RecordSet();
			Integer iCount = mRecords.size();

			if (Model != null) {
				for (int t = 0; t < iCount; t++) {
					SynchronizationRecord syncRecord = mRecords.get(t);

					switch (syncRecord.mType) {
						case SynchronizationRecord.INSERT:
						case SynchronizationRecord.UPDATE:
							aRecords.add(syncRecord.mFields);
							break;
						case SynchronizationRecord.DELETE:
							Model.delete(syncRecord.mId);
							break;
					}
				}

				Model.saveAll(aRecords);

				// A cache of zero or less skips truncation.
				if (mCache > 0) {
					Model.truncateCache(mCache);
				}
			} else {
				LogCat.error("Error in model while synchronizing table " + mName);
				iCount = null;
			}

			return iCount;
		}

		public String getName() {
			return mName;
		}

		public Integer getCache() {
			return mCache;
		}

		public ArrayList<SynchronizationRecord> getRecords() {
			return mRecords;
		}
	}

	/**
	 * One change entry. Its type text maps to INSERT, UPDATE or DELETE, and any other text is
	 * treated as UPDATE.
	 */
	public class SynchronizationRecord {
		private final Integer mId;
		private final Integer mType;
		private final Record mFields;

		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;

		public SynchronizationRecord(Integer id, String type, Record fields) {
			Integer intType;

			// A null type throws NullPointerException here.
			if (type.equals("INSERT")) {
				intType = INSERT;
			} else if (type.equals("UPDATE")) {
				intType = UPDATE;
			} else if (type.equals("DELETE")) {
				intType = DELETE;
			} else {
				intType = UPDATE;
			}

			mId = id;
			mType = intType;
			// mId is assigned just above, because loadFields reads it.
			mFields = loadFields(fields);
		}

		private Record loadFields(Record arrFields) {
			// Starts a Record holding only the id and merges the feed's fields into it, so the
			// saved row carries the entry's id.
			return new Record("id", mId).merge(arrFields);
		}

		/**
		 * Applies this single change to the model; a failure is logged and clears the outer
		 * mSuccessfull, so apply will not store the new time.
		 */
		public void execute(SQLModel Model) {
			try {
				if (Model != null) {
					switch (mType) {
						case INSERT:
						case UPDATE:
							Model.save(mFields);
							break;
						case DELETE:
							Model.delete(mId);
							break;
					}
				}
			} catch (Exception e) {
				LogCat.error(e.toString() + ": " + e.getMessage());
				mSuccessfull = false;
				e.printStackTrace();
			}
		}

		public Integer getId() {
			return mId;
		}

		public Integer getType() {
			return mType;
		}

		public Record getFields() {
			return mFields;
		}
	}

	/**
	 * Returns null or throws. A meta "error" raises MetaErrorException with its code, and a newer
	 * server app version raises AppVersionException. A failed package lookup only clears
	 * mSuccessfull and lets the run continue.
	 */
	private Exception readBasic(Record result) throws NullPointerException, MetaErrorException, AppVersionException {
		mDataRoot = result;
		mDataMeta = mDataRoot.getRecord("meta");

		if (mDataMeta.getObject("error") == null) {
			try {
				mDataAppversion = this.mDataRoot.getRecord("appversion");
				if (mDataAppversion != null) {
					// For example, a server number of 12 against an installed versionCode of 11
					// throws; an equal number passes.
					if (mDataAppversion.getInt("number") > mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode) {
						throw new AppVersionException(mDataAppversion.getInt("number"), mDataAppversion.get("message"), mDataAppversion.getBool("force"));
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				mSuccessfull = false;
				e.printStackTrace();
			}
		} else {
			throw new MetaErrorException(this.mDataMeta.getInt("error"));
		}

		return null;
	}

	/**
	 * Carries the feed's meta error code to the listener through onError_Meta.
	 */
	public class MetaErrorException extends Exception {
		private static final long serialVersionUID = 1L;
		public Integer mErrorCode;

		public MetaErrorException(Integer iCode) {
			mErrorCode = iCode;
		}

		public final Integer getCode() {
			return mErrorCode;
		}
	}

	/**
	 * Carries the server's version number, message and force flag; getMessage returns the server's
	 * text.
	 */
	public class AppVersionException extends Exception {
		private static final long serialVersionUID = 1L;
		private final boolean mForce;
		private final Integer mVersion;
		private final String mMessage;

		public AppVersionException(Integer number, String message, boolean bForce) {
			mForce = bForce;
			mVersion = number;
			mMessage = message;
		}

		public final String getMessage() {
			return mMessage;
		}

		public final Integer getVersion() {
			return mVersion;
		}

		public final boolean getIsForced() {
			return mForce;
		}
	}

	/**
	 * Tables with no registered model are logged and skipped. The preference write runs after
	 * every table, and commit writes it synchronously.
	 */
	private void apply() throws InvalidKeyException, IOException {
		int t;
		Integer iInserted;
		SQLModel oModel;
		SynchronizationTable syncTable;

		for (t = 0; t < mTables.size(); t++) {
			syncTable = mTables.get(t);
			String key = syncTable.getName();
			oModel = mTableModels.get(key);

			if (oModel != null) {
				if ((iInserted = syncTable.synchronize(oModel)) != null) {
					LogCat.verbose("Table `" + key + "` synchronized a total of " + iInserted + " records");
				}
			} else {
				LogCat.error("Model handler for table `" + key + "` not found");
			}
		}

		if (mSuccessfull) {
			SharedPreferences.Editor oEditor;

			oEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

			oEditor.putString(Synchronization.SHARED_KEY_LAST_UPDATE, mTime);
			oEditor.commit();
		}
	}

	// GETTERS
	
	public int getTotalRecords(){
		return mTotalRecords;
	}

	public String getMessage() {
		// Returns an empty string rather than null when the feed had no message.
		return mDataMessage != null ? mDataMessage : "";
	}

	public ArrayList<SynchronizationTable> getTables() {
		return mTables;
	}
	
	// STATIC METHODS

	public static void resetTime(Context context) {
		SharedPreferences sharedPrefs;

		LogCat.warning("Time has been reseted!");
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPrefs.edit().remove(SHARED_KEY_LAST_UPDATE).commit();
	}

	public static String getLastSyncTime(Context context) {
		// A forced time, when set, is used instead of the stored one.
		return (mForceTime == null ? PreferenceManager.getDefaultSharedPreferences(context).getString(Synchronization.SHARED_KEY_LAST_UPDATE, DEFAULT_TIME) : mForceTime);
	}

	public static boolean hasBeenCompletedAtLeastOnce(Context context) {
		return (PreferenceManager.getDefaultSharedPreferences(context).getString(Synchronization.SHARED_KEY_LAST_UPDATE, DEFAULT_TIME) != DEFAULT_TIME);
	}
	
	public Context getContext() {
		return mContext;
	}

	/**
	 * Only clears the forced time, so later reads come from preferences again.
	 */
	public void setForceTime() {
		mForceTime = null;
	}

	/////////////////////////////////////
	// Asynchronous - Multi Thread

	public interface SyncListener {
		public Record postData();
		public void onPreExecute();
		public void onError_NoNetwork(Context context);
		public void onError_Unknown(Context context);
		public boolean onError_Meta(Context context, int iError, MetaErrorException e);
		public boolean onAppVersionMissmatch(Context context, Integer iVersion, String sMessage, boolean bForce, AppVersionException e);
		public ArrayList<SynchronizationTable> onAfterExecute(Context context, ArrayList<SynchronizationTable> arrTables);
		public void onCompleted(Context context, ArrayList<SynchronizationTable> arrTables, String sMessage, Record DataRoot);
	}

	/**
	 * Returned as a marker of a successful run, so onSuccess can tell it apart from a returned
	 * exception.
	 */
	private class Valid extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Order: postData is read, the feed is fetched and parsed, onAfterExecute may replace the
	 * tables, apply writes them, then the call may sleep. A meta or version exception from the
	 * fetch skips apply, so no new time is stored.
	 */
	public void execute(final Integer iMinDuration, final SyncListener oListener) throws Exception {
		final long iStartTime = System.currentTimeMillis();
		
		// A run already in progress on this instance refuses this one, which then applies nothing.
		if (execute(oListener != null ? oListener.postData() : null) < 0)
			throw new Exception("Synchronization is already running");

		if (oListener != null) {
			mTables = oListener.onAfterExecute(getContext(), mTables);
		}

		apply();

		if (iMinDuration != null) {
			// Wait until the requested minimum duration has passed
			long iDuration = iMinDuration - System.currentTimeMillis() + iStartTime;

			if (iDuration > 0) {
				// Sleeps the calling thread, which under executeAsync is the task's background
				// thread.
				Thread.currentThread().sleep(iDuration);
			}
		}
	}

	/**
	 * oListener must not be null, since every callback dereferences it. Meta and version
	 * exceptions come back as the task's result, while other exceptions leave doInBackground and
	 * go to the task.
	 */
	public void executeAsync(final Integer iMinDuration, final SyncListener oListener) {
		@SuppressWarnings("rawtypes")
		RemoteAsyncTask oTask = new RemoteAsyncTask<Exception>() {
			@Override 
			protected void onPreExecute() {
				oListener.onPreExecute();
			}

			@Override
			protected Exception doInBackground() throws Exception {
				try {
					Synchronization.this.execute(iMinDuration, oListener);
					// An empty hook that runs only after the whole run, sleep included, has
					// finished.
					onStarted();
				} catch (MetaErrorException | AppVersionException e) {
					return e;
				}

				return new Valid();
			}

			protected void onStarted() {

			}

			@Override
			protected void onSuccess(Exception result) {
				boolean bFinishing = true;

				// Meta and version results let the listener decide whether to finish; any other
				// non-Valid result does not finish.
				if (!(result instanceof Valid)) {
					if (result instanceof MetaErrorException) {
						MetaErrorException except = (MetaErrorException)result;
						bFinishing = oListener.onError_Meta(Synchronization.this.getContext(), except.getCode(), except);
					} else if (result instanceof AppVersionException) {
						AppVersionException except = (AppVersionException)result;
						bFinishing = oListener.onAppVersionMissmatch(Synchronization.this.getContext(), except.getVersion(), except.getMessage(), except.getIsForced(), except);
					} else {
						bFinishing = false;
					}
				}

				if (bFinishing) {
					oListener.onCompleted(Synchronization.this.getContext(), getTables(), getMessage(), mDataRoot);
				} else {
					// Set after apply has already run, so it only affects this instance's later
					// state.
					mSuccessfull = false;
				}
			}

			@Override
			protected void onCancelled() {

			}

			@Override
			protected void onError_NoNetwork() {
				oListener.onError_NoNetwork(Synchronization.this.getContext());
			}

			@Override
			protected void onError_NetworkTimeout() {
				// Timeouts reach the listener as unknown errors, the same as other failures.
				oListener.onError_Unknown(Synchronization.this.getContext());
			}

			@Override
			protected void onError_Other(Exception e) {
				oListener.onError_Unknown(Synchronization.this.getContext());
			}
		};

		// Start the job
		oTask.execute(getContext(), null);
	}
}
