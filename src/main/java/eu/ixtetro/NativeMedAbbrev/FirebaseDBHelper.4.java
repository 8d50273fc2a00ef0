package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Process-wide singleton that reads and writes the local answer store and runs Firebase queries;
 * each shared field is reached under the guard object declared beside it.
 */
public class FirebaseDBHelper {
	private static FirebaseDBHelper instance = null;

	String languageShortcut = "", UserID = "";
	Map<String, IFirebaseDBHelper> observers;
	final Object observersGuard = new Object();
	FirebaseLocalDAO firebaseLocalDAO = null;
	final Object firebaseLocalDAOGuard = new Object();
	CountDownLatch constructWholeMethodLatch = null;
	final Object constructWholeMethodLatchGuard = new Object();

	public static FirebaseDBHelper getInstance(String languageShortcut,
			SharedPreferences sharedPreferencesLogged, Context context){
		// Only the first call uses the arguments; later calls return the existing instance and
		// ignore them.
		if(instance != null) {
			boolean load = true;
			// A call made while a new-answer check is already flagged as running does not start a
			// second one.
			synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
				if (UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck)
					load = false;
			}
			// Dialog mode 3 also suppresses the reload.
			if(UnknownAbbrevsStorage.getInstance().askingDialog != null &&
					UnknownAbbrevsStorage.getInstance().askingDialog.getAskingDialogMode() == 3)
				load = false;

			if (load){
				boolean UAEnabled;
				synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
					UAEnabled = (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1);
				}
				if(UAEnabled) {

					// The flag is set before the load starts, so a concurrent getInstance sees it
					// and skips its own load.
					synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
						UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = true;
					}
					instance.loadDataForNewAnswerCheck(false, null);
				}
			}
			return instance;
		}
		else {
			// The check for null and the assignment are not under a lock, so two threads arriving
			// together could each build an instance.
			instance = new FirebaseDBHelper(languageShortcut,sharedPreferencesLogged, context);
			return instance;
		}
	}

	public DatabaseReference getFirebaseReference(){
		return FirebaseDatabase.getInstance().getReference();
	}

	public FirebaseLocalDAO getFirebaseLocalDAO() {
		return firebaseLocalDAO;
	}

	public String getLanguageShortcut() {
		return languageShortcut;
	}

	public String getUserID(){
		return UserID;
	}

	public void addObserver(IFirebaseDBHelper obs, String obsName){
		synchronized (observersGuard) {
			if (observers == null)
				observers = new HashMap<String, IFirebaseDBHelper>();
			observers.put(obsName, obs);
		}
	}

	/**
	 * Throws NullPointerException if no observer was ever added, because the map is created only
	 * in addObserver.
	 */
	public void removeObserver(String obsName){
		synchronized (observersGuard) {
			if (observers.containsKey(obsName)) {
				observers.remove(obsName);
			}
		}
	}



	/**
	 * Mutable holder shared between a timeout thread and a listener, so that either side can see
	 * whether the timeout fired first.
	 */
	public class ListenerTimeoutFlag{
		private boolean flag;
		public ListenerTimeoutFlag(){
			flag = false;
		}

		public boolean getFlag(){
			return flag;
		}

		public void setFlag(boolean flag){
			this.flag = flag;
		}
	}

	/**
	 * Waits timeout milliseconds (10000, that is 10 s), then marks the flag and releases the latch
	 * unless turnedOff was set under the same guard. An interrupt ends the sleep early and the
	 * timeout still fires.
	 */
	public class ListenerTimeoutThread extends Thread{
		long timeout = 10000;
		ListenerTimeoutFlag flag2;
		CountDownLatch latch2;
		final Object guard;
		public boolean turnedOff;

		public ListenerTimeoutThread(FirebaseDBHelper.ListenerTimeoutFlag flag, final Object guard, CountDownLatch latch){
			this.flag2 = flag;
			this.latch2 = latch;
			this.guard = guard;
			turnedOff = false;
		}

		public void run(){
			try {
				sleep(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (guard) {
				if(!turnedOff) {
					flag2.setFlag(true);
					if (latch2 != null)
						latch2.countDown();
				}
			}

		}
	}

	int synLocDBAnsCurrentAbbrevsLimit;
	int synLocDBAnsCycles;
	CountDownLatch synLocDBAnsWholeMethodLatch = null, synLocDBAnsAbbrevListenerLatch = null, synLocDBAnsCurrentTimestampLatch = null;
	final Object synLocDBAnsWholeMethodLatchGuard = new Object(), synLocDBAnsListenersLatchGuard = new Object(), synLocDBAnsListenersTimeoutGuard = new Object();
	String synLocDBAnsNewestTimestamp = null, synLocDBAnsOldestTimestamp = null, synLocDBAnsAbbrevSyncCounter = null;
	ValueEventListener synLocDBAnsAbbrevListener = null;
	ListenerTimeoutThread synLocDBAnsAbbrevListenerTimeoutThread = null;
	ListenerTimeoutFlag synLocDBAnsListenersTimeout = null;

	// Copies answer timestamps from Firebase into the local database in the background,
	// in a few limited batches guarded by a listener timeout.
	public void syncLocalDBAnswers(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits for any construction-wide work still counting down before it touches the
				// shared state.
				synchronized (constructWholeMethodLatchGuard){
					if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0){
						try {
							constructWholeMethodLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}


				synchronized (synLocDBAnsWholeMethodLatchGuard){
					if(synLocDBAnsWholeMethodLatch != null && synLocDBAnsWholeMethodLatch.getCount() > 0){
						try {
							synLocDBAnsWholeMethodLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Claims the method for this pass. The countdown at the end of run() lets the
					// next pass through.
					synLocDBAnsWholeMethodLatch = new CountDownLatch(1);
				}





				synLocDBAnsAbbrevListener = new ValueEventListener() {
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {

						// Listener work runs off the callback thread so that the DAO writes and
						// follow-up queries do not block it.
						new Thread(new Runnable() {
							@Override
							public void run() {


								// Stopping the timeout first keeps it from releasing the latch
								// while this batch is processed. A timeout that already fired
								// makes the batch be dropped.
								synchronized (synLocDBAnsListenersTimeoutGuard){
									synLocDBAnsAbbrevListenerTimeoutThread.turnedOff = true;
								}
								boolean timeout = false;
								synchronized (synLocDBAnsListenersTimeoutGuard){
									timeout = synLocDBAnsListenersTimeout.getFlag();
								}
								if(!timeout) {

									synchronized (synLocDBAnsListenersLatchGuard) {
										Map<String, Map<String, Object>> usersMap = null;
										Map<String, Object> userMap;
										String abbrevName, oldestAbbrevTimestamp = "", newestAbbrevTimestamp = "";

										if (dataSnapshot != null && dataSnapshot.exists()) {
											usersMap = (Map<String, Map<String, Object>>) dataSnapshot.getValue();
											if (usersMap != null) {

												for (Map.Entry<String, Map<String, Object>> entry_upper : usersMap.entrySet()) {

													userMap = entry_upper.getValue();
													abbrevName = entry_upper.getKey();
													if (userMap.containsKey("Created") && userMap.containsKey("AbbrevName")) {
														synchronized (firebaseLocalDAOGuard) {
															firebaseLocalDAO.addNewAnswer(String.valueOf(userMap.get("AbbrevName")), String.valueOf(userMap.get("Created")), abbrevName);
														}
														// Created is compared as a long. A value that does
														// not parse as a number throws
														// NumberFormatException.
														if (oldestAbbrevTimestamp.equals("") || Long.valueOf(oldestAbbrevTimestamp) > Long.valueOf(String.valueOf(userMap.get("Created")))) {
															oldestAbbrevTimestamp = String.valueOf(userMap.get("Created"));
														}
														if (newestAbbrevTimestamp.equals("") || Long.valueOf(newestAbbrevTimestamp) < Long.valueOf(String.valueOf(userMap.get("Created")))) {
															newestAbbrevTimestamp = String.valueOf(userMap.get("Created"));
														}
													}
												}

												// Counts every child returned, including ones
												// skipped for lacking Created or AbbrevName.
												synLocDBAnsAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBAnsAbbrevSyncCounter) + usersMap.size());
											}
										}
										if (!oldestAbbrevTimestamp.equals("") && !newestAbbrevTimestamp.equals("")) {
											// A full batch means older answers may remain, so the
											// checked area starts only at the oldest answer
											// received. A short batch covers the whole requested
											// range.
											if (usersMap.size() >= synLocDBAnsCurrentAbbrevsLimit) {
												synchronized (firebaseLocalDAOGuard) {
													firebaseLocalDAO.saveAnswersCheckedArea(oldestAbbrevTimestamp, synLocDBAnsNewestTimestamp);
												}
											} else {
												if (!synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
													synchronized (firebaseLocalDAOGuard) {
														firebaseLocalDAO.saveAnswersCheckedArea(synLocDBAnsOldestTimestamp, synLocDBAnsNewestTimestamp);
													}
												} else {
													synchronized (firebaseLocalDAOGuard) {
														firebaseLocalDAO.saveAnswersCheckedArea(oldestAbbrevTimestamp, synLocDBAnsNewestTimestamp);
													}
												}
											}
										} else {
											if (!synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
												synchronized (firebaseLocalDAOGuard) {
													firebaseLocalDAO.saveAnswersCheckedArea(synLocDBAnsOldestTimestamp, synLocDBAnsNewestTimestamp);
												}
											} else {
												synchronized (firebaseLocalDAOGuard) {
													firebaseLocalDAO.saveAnswersCheckedArea("0", synLocDBAnsNewestTimestamp);

												}
											}
										}
									}

									// The loop stops after 3 answers in total or 4 queries. For
									// example, if batch one returns 1, the next query asks for 3 -
									// 1 = 2.
									if (Integer.valueOf(synLocDBAnsAbbrevSyncCounter) < 3 && synLocDBAnsCycles < 4) {
										synchronized (firebaseLocalDAOGuard) {
											synLocDBAnsOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("AnswersAreas");
											synLocDBAnsNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("AnswersAreas");
										}
										// An unchecked area with no lower bound is searched from
										// timestamp 0.
										if (synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") &&
												!synLocDBAnsNewestTimestamp.equals("kfj&64H83)8&32#*,9*7"))
											synLocDBAnsOldestTimestamp = "0";
										if (synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") ||
												synLocDBAnsNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
											// Nothing is left unchecked, so the latch is released
											// and the waiting pass can finish.
											if (synLocDBAnsAbbrevListenerLatch.getCount() > 0) {
												synLocDBAnsAbbrevListenerLatch.countDown();
											}
										} else {
											if(synLocDBAnsOldestTimestamp.equals("0") && synLocDBAnsNewestTimestamp.equals("0")){
												if (synLocDBAnsAbbrevListenerLatch.getCount() > 0) {
													synLocDBAnsAbbrevListenerLatch.countDown();
												}
											}
											else {
												int abbrevsLimit = 3 - Integer.valueOf(synLocDBAnsAbbrevSyncCounter);
												synLocDBAnsCycles++;
												synLocDBAnsAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBAnsListenersTimeout, synLocDBAnsListenersTimeoutGuard, synLocDBAnsAbbrevListenerLatch);
												// Queries only the next unchecked area, newest
												// first, by limitToLast.
												Query query1 = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBAnsOldestTimestamp)).endAt(Long.valueOf(synLocDBAnsNewestTimestamp));
												synLocDBAnsCurrentAbbrevsLimit = abbrevsLimit;
												query1.limitToLast(abbrevsLimit).addListenerForSingleValueEvent(synLocDBAnsAbbrevListener);
												synLocDBAnsAbbrevListenerTimeoutThread.start();
											}
										}
									} else {
										if (synLocDBAnsAbbrevListenerLatch.getCount() > 0) {
											synLocDBAnsAbbrevListenerLatch.countDown();
										}
									}
								}
							}
						}).start();
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable() {
							@Override
							public void run() {


								// A cancelled query just releases the waiting pass. The checked
								// areas stay as they were.
								synchronized (synLocDBAnsListenersLatchGuard) {
									if (synLocDBAnsAbbrevListenerLatch.getCount() > 0) {
										synLocDBAnsAbbrevListenerLatch.countDown();
									}
								}
							}
						}).start();
					}
				};





				boolean startSearchWithFunction;
				synchronized (firebaseLocalDAOGuard){
					// A sync runs only when the local store holds at most 2 answers and the
					// service is available.
					startSearchWithFunction = (firebaseLocalDAO.getAnswersCount() <= 2);
				}

				boolean UAEnabled;
				synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
					UAEnabled = (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1);
				}
				if(startSearchWithFunction && UAEnabled) {
					synLocDBAnsCurrentTimestampLatch = new CountDownLatch(1);
					// Blocks until the HTTP callback delivers the server time. If the callback
					// never fires, this thread waits forever and so does every later pass.
					getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
						@Override
						public void onTimestampReceived(String timestamp) {
							synLocDBAnsNewestTimestamp = timestamp;
							synLocDBAnsCurrentTimestampLatch.countDown();
						}
					}, "Answers");
					try {
						synLocDBAnsCurrentTimestampLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (firebaseLocalDAOGuard){
						synLocDBAnsOldestTimestamp = firebaseLocalDAO.getEndOfAnswersCheckedArea();
					}
					synchronized (synLocDBAnsListenersTimeoutGuard){
						synLocDBAnsListenersTimeout = new ListenerTimeoutFlag();
					}
					// This sentinel means no usable current timestamp was received, so no query is
					// made.
					if(!synLocDBAnsNewestTimestamp.equals("qr$we8&83#7@8")) {
						synLocDBAnsAbbrevListenerLatch = new CountDownLatch(1);
						int abbrevsLimit = 3;
						synLocDBAnsAbbrevSyncCounter = "0";
						synLocDBAnsCycles = 1;
						// Without a recorded end of the checked area, the first query has no lower
						// bound and takes the newest 3 answers up to now.
						if (!synLocDBAnsOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
							synLocDBAnsAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBAnsListenersTimeout, synLocDBAnsListenersTimeoutGuard, synLocDBAnsAbbrevListenerLatch);
							Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBAnsOldestTimestamp)).endAt(Long.valueOf(synLocDBAnsNewestTimestamp));
							synLocDBAnsCurrentAbbrevsLimit = abbrevsLimit;
							query.limitToLast(abbrevsLimit).addListenerForSingleValueEvent(synLocDBAnsAbbrevListener);
							synLocDBAnsAbbrevListenerTimeoutThread.start();
						} else {
							synLocDBAnsAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBAnsListenersTimeout, synLocDBAnsListenersTimeoutGuard, synLocDBAnsAbbrevListenerLatch);
							Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps").orderByChild("Created").endAt(Long.valueOf(synLocDBAnsNewestTimestamp));
							synLocDBAnsCurrentAbbrevsLimit = abbrevsLimit;
							query.limitToLast(abbrevsLimit).addListenerForSingleValueEvent(synLocDBAnsAbbrevListener);
							synLocDBAnsAbbrevListenerTimeoutThread.start();
						}
						try {
							// Released by the final batch, by cancellation or by the timeout.
							synLocDBAnsAbbrevListenerLatch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Runs on every path, so later calls are never blocked. An exception thrown
				// earlier in run() would skip it.
				synLocDBAnsWholeMethodLatch.countDown();

			}
		}).start();


	}

}
