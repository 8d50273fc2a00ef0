package eu.ixtetro.NativeMedAbbrev;

import android.content.SharedPreferences;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDBService;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import android.content.Context;
import android.database.SQLException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import eu.ixtetro.FirebaseUtils.BusyFlagReleaseCallback;
import eu.ixtetro.FirebaseUtils.BusyFlagSetCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import com.google.firebase.database.Query;
import eu.ixtetro.UnknownAbbrevs.GetCurrentTimestampCallback;
import android.os.AsyncTask;
import android.util.Log;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import java.util.ArrayList;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseExtendedCallback;
import eu.ixtetro.NativeMedAbbrevLib.R;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Random;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Holds the shared state for several database operations: a database reference, observers,
 * per-operation listeners, timeout threads, latches and result fields. Each operation has its own
 * guard objects, so operations do not contend for one lock. The fields are plain instance state,
 * so two runs of the same operation at the same time would overwrite each other's values.
 *
 * Links one user to the Firebase "Users" node for the current language and mirrors their credits,
 * availability, question state and ad frequency into UnknownAbbrevsStorage and SharedPreferences.
 * Fields prefixed with construct hold the state of the background run started by the constructor.
 *
 * Process-wide singleton that reads and writes the local answer store and runs Firebase queries;
 * each shared field is reached under the guard object declared beside it.
 *
 * Keeps the local table of sync candidates filled from the Firebase node
 * "SyncCandidatesTimestamps" of the current language. All runs are serialized through latches.
 *
 * onVotedAgainst handles a vote against the answer to an abbreviation: it sets up Firebase
 * listeners, checks the collected vote data and writes the resulting changes back to the database.
 *
 * Helper that reads and writes the Firebase Realtime Database for one language subtree
 * (languageShortcut) on behalf of the user UserID. It reports results to observers registered by
 * name. Each operation keeps its own set of listeners, latches and timeout timers in fields, so
 * only one run of an operation may use them at a time.
 *
 * Writes to the shared database from background threads. Each write is wrapped in take busy flag,
 * write, release busy flag. Each public method keeps its own latch so that calls to the same
 * method run in order.
 *
 * Singleton helper for operations on the Firebase database of the app.
 */
public class FirebaseDBHelper {
	
	/*
	 * flaga ustawiana na true przez ListenerTimeoutThread po przekroczeniu czasu oczekiwania na listener
	 */
	public class ListenerTimeoutFlag {
		/**
		 * Plain, non-volatile boolean. The timeout thread writes it inside its guard block, so a
		 * reader should take the same guard before reading it. Otherwise the write may not be
		 * visible to the reader.
		 */
		private boolean flag = false;
		
		public boolean getFlag() {
			return flag;
		}
		
		/**
		 * Once the flag is set to true, nothing here clears it. A flag object reused for a later
		 * run must be reset or replaced first.
		 */
		public void setFlag(boolean flag) {
			this.flag = flag;
		}
	}
	
	/*
	 * watek odmierzajacy timeout listenera - po uplywie czasu, o ile nie zostal wylaczony (turnedOff),
	 * ustawia flage timeoutu i zwalnia latch
	 */
	public class ListenerTimeoutThread extends Thread {
		/**
		 * The delay is in milliseconds: 10000L is 10 seconds. The field is not final, so a new
		 * value takes effect only if it is set before start() is called.
		 */
		long timeout = 10000L;
		ListenerTimeoutFlag flag2;
		CountDownLatch latch2;
		final Object guard;
		/**
		 * This is the only way to cancel the timeout. It must be set to true while holding the
		 * same guard object that run() locks. Otherwise the thread may already be past its check
		 * and still fire.
		 */
		public boolean turnedOff;
		
		/**
		 * The flag, guard and latch are shared with the caller, not copied. The guard passed here
		 * must be the same object the caller locks when it sets turnedOff. The latch may be null;
		 * in that case only the flag is set.
		 */
		public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch) {
			flag2 = flag;
			latch2 = latch;
			this.guard = guard;
			turnedOff = false;
		}
		
		@Override
		public void run() {
			// An interrupt only ends the sleep early; it does not cancel the timeout. After an
			// interrupt, the thread still goes on to the guarded check. If turnedOff is still
			// false, it marks the timeout at once instead of after the full delay.
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				// The interrupt is only printed here. The interrupted status is cleared by the
				// exception and is not restored, so code after this point cannot see that an
				// interrupt happened.
				e.printStackTrace();
			}
			// The check of turnedOff and the setting of the flag happen as one step under the
			// guard. A caller that sets turnedOff under the same guard therefore sees one of two
			// states: the timeout has fully fired, or it never will.
			synchronized (guard) {
				if (!turnedOff) {
					// The flag is set before the latch is counted down. A thread released from
					// await() by this countDown will therefore already find the flag set, as long
					// as it reads the flag under the guard. This is how a waiter tells a timeout
					// apart from a normal release.
					flag2.setFlag(true);
					// The latch is optional. With a null latch the timeout is only recorded in the
					// flag, and nothing waiting on a latch is woken.
					if (latch2 != null) {
						// countDown lowers the count by one. If the latch was built with a count
						// above one, a single timeout does not release the waiter by itself. For
						// example, with a count of 2 and no listener reply, the waiter stays
						// blocked after this call.
						latch2.countDown();
					}
				}
			}
		}
	}
	
	/**
	 * Static slot for one shared helper; it starts as null and is only filled in by code that
	 * assigns it.
	 */
	private static FirebaseDBHelper instance = null;
	
	DatabaseReference firebaseReference;
	
	Map<String, IFirebaseDBHelper> observers;
		
	// Atrybuty używane przy synchronizacji SQLite
	SharedPreferences prefs;
	/*
	 * liczba cykli wątku sprawdzania bazy
	 */
	int synLocDBCycles;
	/*
	 * limit abbrevów synchronizowanych w bieżącym cyklu
	 */
	int synLocDBCurrentAbbrevsLimit;
	/*
	 * liczba cykli wątku sprawdzającego odpowiedzi na pytania użytkownika
	 */
	int synLocDBAnsCycles;
	/*
	 * limit odpowiedzi synchronizowanych w bieżącym cyklu
	 */
	int synLocDBAnsCurrentAbbrevsLimit;
	/*
	 * liczba cykli wątku sprawdzającego synCandidates
	 */
	int synLocDBSyncCandCycles;
	/*
	 * limit synCandidates synchronizowanych w bieżącym cyklu
	 */
	int synLocDBSyncCandCurrentAbbrevsLimit;
	/*
	 * flaga, której wartość określa, czy metody działają na rzecz obsługi serwisu
	 */
	boolean isNotifyService = false;
	/*
	 * odwołanie do serwisu korzystającego z metod tej klasy
	 */
	CheckDBService parentService = null;
	/**
	 * Plain int with no guard of its own; updates from more than one thread need outside locking
	 * to avoid lost increments.
	 */
	int parentServiceCounter = 0;
		
	/*
	 * do oczekiwania w metodzie na zakończenie działania listenera
	 */
	CountDownLatch mojLatch = null;	
	/*
	 * skrót języka używany do wyboru węzłów bazy
	 */
	String languageShortcut = "";
	// REST root of the database (setting firebase_database_url), the same one the SDK reads
	String databaseUrl = "";
	
	/*
	 * do synchronizacji dostępu do SharedPreferences
	 */
	final Object prefsGuard = new Object();
	
	/* przechowuje id użytkownika w bazie */
	String UserID = "";
	
	/**
	 * Guard for the observers map. The map itself is not a concurrent map, so adding, removing and
	 * iterating observers should all hold this lock.
	 */
	final Object observersGuard = new Object();
	
	FirebaseLocalDAO firebaseLocalDAO = null;
	
	/**
	 * Guard for firebaseLocalDAO. The field starts as null, so a reader holding this lock must
	 * still handle the not-yet-set case.
	 */
	final Object firebaseLocalDAOGuard = new Object();
			
	
	// ------------------- Atrybuty związane z tworzeniem abbrevów (construct)
		
	// creditsListener:
	ValueEventListener constructCreditsListener = null;
		
	// abbrevNameListener:
	ValueEventListener constructAbbrevNameListener = null;
		
	// availabilityListener:
	ValueEventListener constructAvailabilityListener = null;
	
	// adFreqListener:
	ValueEventListener constructAdFreqListener = null;
	
	// notifyListener:
	ValueEventListener constructNotifyListener = null;
	
	//// timeoutThreads:
	
	ListenerTimeoutThread constructCreditsListenerTimeoutThread = null;
	ListenerTimeoutThread constructAbbrevNameListenerTimeoutThread = null;
	ListenerTimeoutThread constructAvailabilityListenerTimeoutThread = null;
	ListenerTimeoutThread constructAdFreqListenerTimeoutThread = null;
	ListenerTimeoutThread constructNotifyListenerTimeoutThread = null;
	
	
	
	
	
	// listeners local vars:
	String constructStoredKey = null;
	String constructCredits = null;
	String constructServiceAvailability = null;
	String constructOwnAbbrevName = null;
	String constructAdFreq = null;
	String constructNotify = null;
	String constructUserNodeKey = null;
	
	/*
	 * flaga, która jest ustawiana na true przez timeout thready listenerów
	 */
	ListenerTimeoutFlag constructListenersTimeout = null;
	/*
	 * do synchronizacji dostępu do constructListenersTimeout
	 */
	final Object constructListenersTimeoutGuard = new Object();
		
	
	//--------------------------------------
	
	/*
	 * wynik transakcji
	 */
	int constructBusyFlagTransactionResult = -1;
	
	/*
	 * mapa dla JSON'owej wysyłki danych
	 */
	Map<String, Object> constructAddMap = null;
	
		
	// latche:
	
	CountDownLatch constructWholeMethodLatch = null;
	CountDownLatch constructCreditsListenerLatch = null;
	CountDownLatch constructAbbrevNameListenerLatch = null;
	CountDownLatch constructAvailabilityListenerLatch = null;
	CountDownLatch constructAdFreqListenerLatch = null;
	CountDownLatch constructNotifyListenerLatch = null;
	/**
	 * Separate guards for the whole-method latch and the listener latches. Each latch must be
	 * created and counted down under its own guard, so a swap of the latch object is never seen
	 * half done.
	 */
	final Object constructWholeMethodLatchGuard = new Object();
	final Object constructListenersLatchGuard = new Object();
	
	
	// newAbbrev atrybuty
	
	/*
	 * wynik transakcji
	 */
	int newAbbrevBusyFlagTransactionResult = -1;
	
	/*
	 * pobrany aktualny timestamp
	 */
	long newAbbrevFetchedTimestamp = -1;
	
	/*
	 * mapa dla JSON'owej wysyłki danych
	 */
	Map<String, Object> newAbbrevAddMap = null;
	
			
	//  eventListenery:
	ValueEventListener newAbbrevRefCountListener = null;
	ValueEventListener newAbbrevRefTotListener = null;
	ValueEventListener newAbbrevOldPresenceListener = null;
	ValueEventListener newAbbrevCreditsListener = null;
	ValueEventListener newAbbrevRefTotLastListener = null;
	ValueEventListener newAbbrevAbbrevKeyMapListener = null;
	
	// timeoutThready:
	ListenerTimeoutThread newAbbrevRefCountListenerTimeoutThread = null;
	ListenerTimeoutThread newAbbrevRefTotListenerTimeoutThread = null;
	ListenerTimeoutThread newAbbrevOldPresenceListenerTimeoutThread = null;
	ListenerTimeoutThread newAbbrevCreditsListenerTimeoutThread = null;
	ListenerTimeoutThread newAbbrevRefTotLastListenerTimeoutThread = null;
	ListenerTimeoutThread newAbbrevAbbrevKeyMapListenerTimeoutThread = null;	
	
	// newAbbrev latche:
	
	CountDownLatch newAbbrevWholeMethodLatch = null;
	CountDownLatch newAbbrevPresenceLatch = null;
	CountDownLatch newAbbrevAbbrevKeyMapListenerLatch = null;
	CountDownLatch newAbbrevRefCountListenerLatch = null;
	CountDownLatch newAbbrevRefTotListenerLatch = null;
	CountDownLatch newAbbrevCreditsListenerLatch = null;
	CountDownLatch newAbbrevRefTotLastListenerLatch = null;
	CountDownLatch newAbbrevContainsSignsLatch = null;	
	
	// stan obecności abbrevu
	int newAbbrevPresence = -1;
	
	String newAbbrevRefCountLastKey = null;
	
	String newAbbrevRefTotCountZeroKey = null;
	
	String newAbbrevRefTotCountLastKey = null;
					
	/*
	 * liczba kredytów
	 */
	String newAbbrevCreditsNum = null;
	
	boolean newAbbrevIsAddedAbbrevNewStyle = false;
	
	/*
	 * flaga, która jest ustawiana na true przez timeout thready listenerów
	 */
	ListenerTimeoutFlag newAbbrevListenersTimeout = null;
	/*
	 * do synchronizacji dostępu do newAbbrevListenersTimeout
	 */
	final Object newAbbrevListenersTimeoutGuard = new Object();
	
	final Object newAbbrevListenersGuard = new Object();
	
	final Object newAbbrevWholeMethodLatchGuard = new Object();
	
	
	
	// atrybuty synchronizacji lokalnej bazy (abbrevy)
	
	final Object synLocDBWholeMethodLatchGuard = new Object();
	
	CountDownLatch synLocDBWholeMethodLatch = null;
	/*
	 * do oczekiwania na listener do abbrevów
	 */
	CountDownLatch synLocDBAbbrevListenerLatch = null;
	/*
	 * do oczekiwania na aktualny timestamp
	 */
	CountDownLatch synLocDBCurrentTimestampLatch = null;	
		
	String synLocDBNewestTimestamp = null;
	String synLocDBOldestTimestamp = null;
	String synLocDBAbbrevSyncCounter = null;
	
	/*
	 * flaga, która jest ustawiana na true przez timeout thready listenerów
	 */
	ListenerTimeoutFlag synLocDBListenersTimeout = null;
	/*
	 * do synchronizacji dostępu do synLocDBListenersTimeout
	 */
	final Object synLocDBListenersTimeoutGuard = new Object();
	
	// eventListenery:
	ValueEventListener synLocDBAbbrevListener = null;
	
	// timeoutThready:
	ListenerTimeoutThread synLocDBAbbrevListenerTimeoutThread = null;
	
	final Object synLocDBListenersLatchGuard = new Object();
	
	
	
	// atrybuty używane do odpowiedzi na pytania użytkownika
	
	final Object synLocDBAnsWholeMethodLatchGuard = new Object();
	
	CountDownLatch synLocDBAnsWholeMethodLatch = null;	
	/*
	 * do oczekiwania na listener do abbrevów
	 */
	CountDownLatch synLocDBAnsAbbrevListenerLatch = null;
	/*
	 * do oczekiwania na aktualny timestamp
	 */
	CountDownLatch synLocDBAnsCurrentTimestampLatch = null;
	
	String synLocDBAnsNewestTimestamp = null;
	String synLocDBAnsOldestTimestamp = null;
	String synLocDBAnsAbbrevSyncCounter = null;
	
	// eventListenery:
	ValueEventListener synLocDBAnsAbbrevListener = null;
	
	// timeoutThready:
	ListenerTimeoutThread synLocDBAnsAbbrevListenerTimeoutThread = null;
	
	/*
	 * flaga, która jest ustawiana na true przez timeout thready listenerów
	 */
	ListenerTimeoutFlag synLocDBAnsListenersTimeout = null;
	
	/*
	 * do synchronizacji dostępu do synLocDBAnsListenersTimeout
	 */
	final Object synLocDBAnsListenersTimeoutGuard = new Object();
	
	final Object synLocDBAnsListenersLatchGuard = new Object();
	
	
	// atrybuty potrzebne do synchro candidatesów
	
	final Object synLocDBSyncCandWholeMethodLatchGuard = new Object();
	
	CountDownLatch synLocDBSyncCandWholeMethodLatch = null;	
	/*
	 * do oczekiwania na listener do abbrevów
	 */
	CountDownLatch synLocDBSyncCandAbbrevListenerLatch = null;
	/*
	 * do oczekiwania na aktualny timestamp
	 */
	CountDownLatch synLocDBSyncCandCurrentTimestampLatch = null;
	
	String synLocDBSyncCandNewestTimestamp = null;
	String synLocDBSyncCandOldestTimestamp = null;
	String synLocDBSyncCandAbbrevSyncCounter = null;
	
	// eventListenery:
	ValueEventListener synLocDBSyncCandAbbrevListener = null;
	
	// timeoutThready:
	ListenerTimeoutThread synLocDBSyncCandAbbrevListenerTimeoutThread = null;
	
	/*
	 * flaga, która jest ustawiana na true przez timeout thready listenerów
	 */
	ListenerTimeoutFlag synLocDBSyncCandListenersTimeout = null;
	
	/*
	 * do synchronizacji dostępu do synLocDBSyncCandListenersTimeout
	 */
	final Object synLocDBSyncCandListenersTimeoutGuard = new Object();
	
	final Object synLocDBSyncCandListenersLatchGuard = new Object();
	
	
	
	
	
	// Atrybuty dla remOver
	
	// wynik transakcji
	int remOverBusyFlagTransactionResult = -1;
	
	ValueEventListener remOverAbbrevNameListener = null;
	
	ValueEventListener remOverRefCountListener = null;
	ValueEventListener remOverRefCountLastListener = null;
	
	ValueEventListener remOverRefTotListener = null;
	ValueEventListener remOverRefTotLastListener = null;
	
	ValueEventListener remOverAnswerAuthorListener = null;
	ValueEventListener remOverRefusalsNumberListener = null;

	ValueEventListener remOverAbbrevKeyNodeListener = null;
	
	// timeoutThready dla wszystkich powyzszych
	ListenerTimeoutThread remOverAbbrevNameListenerTimeoutThread = null;
	ListenerTimeoutThread remOverRefCountListenerTimeoutThread = null;
	ListenerTimeoutThread remOverRefCountLastListenerTimeoutThread = null;
	ListenerTimeoutThread remOverRefTotListenerTimeoutThread = null;
	ListenerTimeoutThread remOverRefTotLastListenerTimeoutThread = null;
	ListenerTimeoutThread remOverAnswerAuthorListenerTimeoutThread = null;
	ListenerTimeoutThread remOverRefusalsNumberListenerTimeoutThread = null;
	ListenerTimeoutThread remOverAbbrevKeyNodeListenerTimeoutThread = null;
	
	//--------- ustawiane zmienne:
	
	boolean remOverAbbrevSynchro = false;
	
	boolean remOverIsRemovedAbbrevNewStyle = false;
	
	String remOverAbbrevName = null;
	String remOverRefusalsNum = null;
	String remOverAnswerAuthor = null;
	
	String remOverRefCountAbbIndex = null;
	String remOverRefCountLastAbbrev = null;
	String remOverRefTotAbbIndex = null;
	String remOverRefTotLastAbbrev = null;
	
	String remOverRefCountLastIndex = null;
	String remOverRefTotLastIndex = null;
	
	String remOverAbbrevNodeKey = null;
	
	// latche
	CountDownLatch remOverRefCountListenerLatch = null;
	CountDownLatch remOverRefCountLastListenerLatch = null;
	CountDownLatch remOverRefTotListenerLatch = null;
	CountDownLatch remOverRefTotLastListenerLatch = null;
	CountDownLatch remOverAbbrevNameListenerLatch = null;
	CountDownLatch remOverAnswerAuthorListenerLatch = null;
	CountDownLatch remOverRefusalsNumberListenerLatch = null;
	CountDownLatch remOverAbbrevKeyNodeListenerLatch = null;
	
	CountDownLatch remOverContainsSignsLatch = null;
	
	// -----------------------------------------------
	
	// atrybuty dla loadAbbrev
	
	String loadAbbAbbrevName = null;
	String loadAbbAnswerAuthor = null;
	String loadAbbQueryAuthor = null;
	// klucz danego abbreva w mapie
	String loadAbbAbbrevNodeKey = null;
	
	String loadAbbAbbrevNameInAbbrevsTimestamps = null;	
	
	// latche
	CountDownLatch loadAbbWholeMethodLatch = null;
	CountDownLatch loadAbbAbbrevsTimestampsListenerLatch = null;
	CountDownLatch loadAbbQueryAuthorListenerLatch = null;
	CountDownLatch loadAbbAnswerAuthorListenerLatch = null;
	CountDownLatch loadAbbAbbrevCheckLatch = null;
	CountDownLatch loadAbbContainsSignsLatch = null;
	
	/**
	 * Volatile, so a write from a listener thread becomes visible to the waiting method thread
	 * without any lock.
	 */
	volatile boolean loadAbbRepeatAbbrevChoose = false;
	
	volatile boolean loadAbbRepeatExcludeOwn = false;
	
	
	Map<String, Object> loadAbbAddMap = null;
	/**
	 * Counts repeated attempts within one loadAbbrev run; it must be reset between runs, or the
	 * count carries over.
	 */
	int loadAbbRepeatCounter = 0;
		
	
	//Listenery:
	ValueEventListener loadAbbAnswerAuthorListener = null;
	
	ValueEventListener loadAbbAbbrevsTimestampsListener = null;
	
	ValueEventListener loadAbbQueryAuthorListener = null;
	
	// czy dany abbrev używa nowego stylu
	boolean loadAbbIsNewStyle = false;
			
	final Object loadAbbSafetyListenerGuard = new Object();
	
	final Object loadAbbWholeMethodLatchGuard = new Object();
	
	
	
	
	// -------------------------
	
	// atrybuty dla loadAnswers:
	
	// listener odpowiedzi
	ValueEventListener loadAnsAnswerContentListener = null;
	ListenerTimeoutThread loadAnsAnswerContentListenerTimeoutThread = null;
	
	/**
	 * Volatile for the same reason: it is set on one thread and read on another.
	 */
	volatile boolean loadAnsRepeatAnswerChoose = false;
	/**
	 * Counts repeated attempts within one loadAnswers run; like loadAbbRepeatCounter, it carries
	 * over unless it is reset.
	 */
	int loadAnsRepeatCounter = 0;
	
	String loadAnsSyncAbbrevName = null;
	
	String loadAnsAbbrevName = null;
	String loadAnsAnswerAuthor = null;
	
	String loadAnsSyncAbbrevAbbrevNodeKey = null;
	String loadAnsAbbrevNodeKey = null;
	String loadAnsAnswerContent = null;
	
	// latche
	CountDownLatch loadAnsWholeMethodLatch = null;
	CountDownLatch loadAnsAnswerAuthorListenerLatch = null;
	CountDownLatch loadAnsAnswerContentListenerLatch = null;
	CountDownLatch loadAnsAnswerCheckLatch = null;
	CountDownLatch loadAnsContainsSignsLatch = null;
	
	ListenerTimeoutFlag loadAnsListenersTimeout = null;
	
	Map<String, Object> loadAnsAddMap = null;
	
	volatile boolean loadAnsRepeatExcludeOwn = false;

	final Object loadAnsListenersTimeoutGuard = new Object();
	// flaga informująca, czy listener pobierający treść odpowiedzi został odpalony
	boolean loadAnsAnswerContentListenerFired = false;
	
	// czy dany abbrev używa nowego stylu
	boolean loadAnsIsNewStyle = false;
	
	final Object loadAnsWholeMethodLatchGuard = new Object();
	
	final Object loadAnsSafetyListenerGuard = new Object();
	
	
	
	
	
	// ----------------------- atrybuty vote for
	
	int voForBusyFlagTransactionResult = 0;
	
	// Listenery:
	
	ValueEventListener voForCreditsListener = null;
	
	ValueEventListener voForQueryAuthorListener = null;
	
	// listener do AnswerAuthor (author of answer for which is voted)
	ValueEventListener voForAnswerAuthorListener = null;
	
	ValueEventListener voForRankingListener = null;
	
	ValueEventListener voForQueryAuthorAbbrevNameListener = null;
	ValueEventListener voForAnswersListener = null;
	ValueEventListener voForAnswersTimestampsListener = null;
	
	ValueEventListener voForVotesForListener = null;
	
	ValueEventListener voForVotesAgainstListener = null;
	
	ValueEventListener voForAbbrevKeyMapListener = null;
	
	// TimeoutThreads dla listenerów:
	
	ListenerTimeoutThread voForCreditsListenerTimeoutThread = null;
	ListenerTimeoutThread voForQueryAuthorListenerTimeoutThread = null;
	ListenerTimeoutThread voForAnswerAuthorListenerTimeoutThread = null;
	ListenerTimeoutThread voForRankingListenerTimeoutThread = null;
	ListenerTimeoutThread voForQueryAuthorAbbrevNameListenerTimeoutThread = null;
	ListenerTimeoutThread voForAnswersListenerTimeoutThread = null;
	ListenerTimeoutThread voForAnswersTimestampsListenerTimeoutThread = null;
	ListenerTimeoutThread voForVotesForListenerTimeoutThread = null;
	ListenerTimeoutThread voForVotesAgainstListenerTimeoutThread = null;
	ListenerTimeoutThread voForAbbrevKeyMapListenerTimeoutThread = null;
	
	// Zmienne listenerowe:
	String voForVotesFor = null;
	String voForVotesAgainst = null;
	String voForQueryAuthor = null;
	// Ustawiana przez listenera do answerAuthora
	String voForAnswerAuthor = null;
	String voForCreditsNum = null;
	String voForRankingNum = null;
	String voForQueryAuthorAbbrevName = null;
	String voForAbbrevNodeKey = null;
	String voForAnswerInAnswersNode = null;
	
	// latche
	CountDownLatch voForWholeMethodLatch = null;
	CountDownLatch voForAnswerAuthorListenerLatch = null;
	CountDownLatch voForQueryAuthorListenerLatch = null;
	CountDownLatch voForCreditsListenerLatch = null;
	CountDownLatch voForRankingListenerLatch = null;
	CountDownLatch voForQueryAuthorAbbrevNameListenerLatch = null;
	CountDownLatch voForAnswersListenerLatch = null;
	CountDownLatch voForAnswersTimestampsListenerLatch = null;
	CountDownLatch voForVotesForListenerLatch = null;
	CountDownLatch voForVotesAgainstListenerLatch = null;
	CountDownLatch voForContainsSignsLatch = null;
	
	Map<String, Object> voForAddMap = null;
	
	boolean voForIsEmptyVoting = false;
	
	boolean voForIsNewStyle = false;
	
	/*
	 * flaga, która jest ustawiana na true przez timeout thready listenerów
	 */
	ListenerTimeoutFlag voForListenersTimeout = null;
	/*
	 * do synchronizacji dostępu do voForListenersTimeout
	 */
	final Object voForListenersTimeoutGuard = new Object();
	
	/**
	 * Public, so code outside this class can lock it. Any outside code that touches the vote-for
	 * listener state should hold this same object.
	 */
	public final Object voForListenersGuard = new Object();
	
	final Object voForWholeMethodLatchGuard = new Object();
	
	
	
	
	
	// ------------------------ atrybuty vote against
	
	int voAgBusyFlagTransactionResult = -1;
	
	ValueEventListener voAgQueryAuthorAbbrevNameListener = null;
	ValueEventListener voAgRefCountListener = null;
	ValueEventListener voAgRefTotCountListener = null;
	ValueEventListener voAgAnswersTimestampsListener = null;
	ValueEventListener voAgAbbrevKeyMapListener = null;
	ValueEventListener voAgAnswersListener = null;
	ValueEventListener voAgVotesForListener = null;
	ValueEventListener voAgVotesAgainstListener = null;
	
	ValueEventListener voAgQueryAuthorListener = null;
	
	// listener do AnswerAuthor (author of answer for which is voted)
	ValueEventListener voAgAnswerAuthorListener = null;
	
	ListenerTimeoutThread voAgQueryAuthorAbbrevNameListenerTimeoutThread = null;
	ListenerTimeoutThread voAgRefCountListenerTimeoutThread = null;
	ListenerTimeoutThread voAgRefTotCountListenerTimeoutThread = null;
	ListenerTimeoutThread voAgAnswersTimestampsListenerTimeoutThread = null;
	ListenerTimeoutThread voAgAbbrevKeyMapListenerTimeoutThread = null;
	ListenerTimeoutThread voAgAnswersListenerTimeoutThread = null;
	ListenerTimeoutThread voAgVotesForListenerTimeoutThread = null;
	ListenerTimeoutThread voAgVotesAgainstListenerTimeoutThread = null;
	ListenerTimeoutThread voAgQueryAuthorListenerTimeoutThread = null;
	
	ListenerTimeoutThread voAgAnswerAuthorListenerTimeoutThread = null;
	
	
	
	String voAgVotesFor = null;
	String voAgVotesAgainst = null;
	String voAgQueryAuthor = null;
	
	// Ustawiana przez listenera do answerAuthora
	String voAgAnswerAuthor = null;
	String voAgQueryAuthorAbbrevName = null;
	
	String voAgRefCountLastIndex = null;
	String voAgRefTotCountLastIndex = null;
	
	
	String voAgAbbrevNodeKey = null;
	
	String voAgAnswerInAnswersNode = null;
	
	// latche
	CountDownLatch voAgWholeMethodLatch = null;
	CountDownLatch voAgQueryAuthorAbbrevNameListenerLatch = null;
	CountDownLatch voAgRefCountListenerLatch = null;
	CountDownLatch voAgRefTotCountListenerLatch = null;
	CountDownLatch voAgAnswersTimestampsListenerLatch = null;
	CountDownLatch voAgAbbrevKeyMapListenerLatch = null;
	CountDownLatch voAgAnswersListenerLatch = null;
	CountDownLatch voAgVotesForListenerLatch = null;
	CountDownLatch voAgVotesAgainstListenerLatch = null;
	CountDownLatch voAgQueryAuthorListenerLatch = null;
	CountDownLatch voAgAnswerAuthorListenerLatch = null;
	CountDownLatch voForAbbrevKeyMapListenerLatch = null;
	CountDownLatch voAgContainsSignsLatch = null;
	
	/*
	 * mapa dla JSON'owej wysyłki danych
	 */
	Map<String, Object> voAgAddMap = null;
	
	boolean voAgIsEmptyVoting = false;
	
	// czy wybrany abbrev jest nowego stylu
	boolean voAgIsNewStyle = false;
	
	/*
	 * flaga, która jest ustawiana na true przez timeout thready listenerów
	 */
	ListenerTimeoutFlag voAgListenersTimeout = null;
	/*
	 * do synchronizacji dostępu do voAgListenersTimeout
	 */
	final Object voAgListenersTimeoutGuard = new Object();
	
	/**
	 * Public counterpart for vote-against state; outside code that touches vote-against listeners
	 * should lock this same object.
	 */
	public final Object voAgListenersGuard = new Object();
	
	final Object voAgWholeMethodLatchGuard = new Object();
	
	
	
	
	
	// loadNewAns
	
	ValueEventListener loadNewAnsNotifyNodeListener = null;
	
	ValueEventListener loadNewAnsAnswersTimestampsListener = null;
	ValueEventListener loadNewAnsSynCanTimestampsListener = null;
	ValueEventListener loadNewAnsSynAbbTimestampsListener = null;
	ValueEventListener loadNewAnsAnswerContentListener = null;
	ValueEventListener loadNewAnsAbbrevKeyMapListener = null;
	
	ListenerTimeoutThread loadNewAnsNotifyNodeListenerTimeoutThread = null;
	ListenerTimeoutThread loadNewAnsAnswersTimestampsListenerTimeoutThread = null;
	ListenerTimeoutThread loadNewAnsSynCanTimestampsListenerTimeoutThread = null;
	ListenerTimeoutThread loadNewAnsSynAbbTimestampsListenerTimeoutThread = null;
	ListenerTimeoutThread loadNewAnsAnswerContentListenerTimeoutThread = null;
	ListenerTimeoutThread loadNewAnsAbbrevKeyMapListenerTimeoutThread = null;
		
	String loadNewAnsNotifyNode = null;
	String loadNewAnsAnswerContent = null;
	
    String loadNewAnsAnswerNodeKey = null;
    String loadNewAnsSynCanNodeKey = null;
    String loadNewAnsSynAbbNodeKey = null;
    String loadNewAnsAbbrevKey = null;
    boolean loadNewAnsIsNewStyle = false;

    /**
     * Each operation keeps its own latches, listeners and results in fields, so one helper
     * instance carries state between calls. Two overlapping calls of the same operation share
     * these fields.
     */
    CountDownLatch loadNewAnsWholeMethodLatch = null;
    CountDownLatch loadNewAnsNotifyNodeLatch = null;
    CountDownLatch loadNewAnsAnswersTimestampsLatch = null;
    CountDownLatch loadNewAnsSynCanTimestampsLatch = null;
    CountDownLatch loadNewAnsSynAbbTimestampsLatch = null;
    CountDownLatch loadNewAnsAnswerContentLatch = null;
    CountDownLatch loadNewAnsAnswerCheckLatch = null;
    CountDownLatch loadNewAnsAbbrevKeyMapListenerLatch = null;
    CountDownLatch loadNewAnsContainsSignsLatch = null;

    /**
     * Starts false and stays so until the answer content listener records that it ran.
     */
    boolean loadNewAnsAnswerContentListenerFired = false;

    /**
     * Created per run and handed to the timeout threads, so a flag raised in an earlier run is not
     * seen unless the same object is reused.
     */
    ListenerTimeoutFlag loadNewAnsListenersTimeout = null;

    /**
     * Guards are final, so every thread locks the same monitor. The latch fields beside them are
     * reassigned and cannot serve as locks.
     */
    final Object loadNewAnsListenersTimeoutGuard = new Object();
    final Object loadNewAnsWholeMethodLatchGuard = new Object();
    final Object loadNewAnsListenersGuard = new Object();


    /** Für addExpl **/

    int addExplBusyFlagTransactionResult = -1;

    /**
     * Checked by the addExpl flow to stop work early. It starts false.
     */
    boolean addExplShouldTurnOff = false;

    ValueEventListener addExplRefCountListener = null;
    ValueEventListener addExplRefCountLastListener = null;
    ValueEventListener addExplRefTotListener = null;
    ValueEventListener addExplRefTotLastListener = null;
    ValueEventListener addExplQueryAuthorListener = null;
    ValueEventListener addExplAnswerAuthorListener = null;
    ValueEventListener addExplRefNumListener = null;
    ValueEventListener addExplAbbrevKeyMapListener = null;

    /**
     * One timeout thread per listener. Each needs its turnedOff set under the matching guard once
     * its listener has delivered.
     */
    ListenerTimeoutThread addExplRefCountListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefCountLastListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefTotListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefTotLastListenerTimeoutThread = null;
    ListenerTimeoutThread addExplQueryAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread addExplAnswerAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread addExplRefNumListenerTimeoutThread = null;
    ListenerTimeoutThread addExplAbbrevKeyMapListenerTimeoutThread = null;

    String addExplRefNum = null;
    String addExplQueryAuthor = null;
    String addExplRefCountIndex = null;
    String addExplRefCountLastIndex = null;
    String addExplRefCountLastName = null;
    String addExplRefTotIndex = null;
    String addExplRefTotLastIndex = null;
    String addExplRefTotLastName = null;
    String addExplAbbrevNodeKey = null;
    String addExplAnswerAuthor = null;

    CountDownLatch addExplWholeMethodLatch = null;
    CountDownLatch addExplRefCountListenerLatch = null;
    CountDownLatch addExplRefCountLastListenerLatch = null;
    CountDownLatch addExplRefTotListenerLatch = null;
    CountDownLatch addExplRefTotLastListenerLatch = null;
    CountDownLatch addExplQueryAuthorListenerLatch = null;
    CountDownLatch addExplAnswerAuthorListenerLatch = null;
    CountDownLatch addExplRefNumListenerLatch = null;
    CountDownLatch addExplAbbrevKeyMapListenerLatch = null;
    CountDownLatch addExplContainsSignsLatch = null;

    /**
     * Stays null until the operation builds the set of values to write.
     */
    Map<String, Object> addExplAddMap = null;

    boolean addExplIsIpixUser = false;
    boolean addExplIsNewStyle = false;

    ListenerTimeoutFlag addExplListenersTimeout = null;

    final Object addExplListenersTimeoutGuard = new Object();
    /**
     * Public so code outside this class can synchronize on the same monitor as the addExpl
     * listeners.
     */
    public final Object addExplListenersGuard = new Object();
    final Object addExplWholeMethodLatchGuard = new Object();

    /** Für synCanAccepted **/

    int synCanAccBusyFlagTransactionResult = -1;

    ValueEventListener synCanAccSyncCandTimestampsListener = null;
    ValueEventListener synCanAccSyncCandidatesListener = null;
    ValueEventListener synCanAccAbbrevKeyMapListener = null;

    ListenerTimeoutThread synCanAccSyncCandTimestampsListenerTimeoutThread = null;
    ListenerTimeoutThread synCanAccSyncCandidatesListenerTimeoutThread = null;
    ListenerTimeoutThread synCanAccAbbrevKeyMapListenerTimeoutThread = null;

    String synCanAccAbbrevInSyncCandidates = null;
    String synCanAccAbbrevNodeKey = null;

    Map<String, Object> synCanAccAddMap = null;

    CountDownLatch synCanAccWholeMethodLatch = null;
    CountDownLatch synCanAccSyncCandTimestampsListenerLatch = null;
    CountDownLatch synCanAccAbbrevKeyMapListenerLatch = null;
    CountDownLatch synCanAccSyncCandidatesListenerLatch = null;
    CountDownLatch synCanAccContainsSignsLatch = null;

    boolean synCanAccIsNewStyle = false;

    ListenerTimeoutFlag synCanAccListenersTimeout = null;

    final Object synCanAccListenersTimeoutGuard = new Object();
    final Object synCanAccListenersGuard = new Object();
    final Object synCanAccWholeMethodLatchGuard = new Object();

    /** Für synCanRejected **/

    int synCanRejBusyFlagTransactionResult = -1;

    ValueEventListener synCanRejRefCountListener = null;
    ValueEventListener synCanRejRefTotCountListener = null;
    ValueEventListener synCanRejSyncCandidatesTimestampsListener = null;
    ValueEventListener synCanRejSyncCandidatesListener = null;
    ValueEventListener synCanRejAbbrevKeyMapListener = null;
    ValueEventListener synCanRejAnswerAuthorListener = null;
    ValueEventListener synCanRejQueryAuthorListener = null;

    ListenerTimeoutThread synCanRejRefCountListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejRefTotCountListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejSyncCandidatesTimestampsListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejSyncCandidatesListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejAbbrevKeyMapListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejAnswerAuthorListenerTimeoutThread = null;
    ListenerTimeoutThread synCanRejQueryAuthorListenerTimeoutThread = null;

    String synCanRejQueryAuthor = null;
    String synCanRejAnswerAuthor = null;
    String synCanRejRefCountLastIndex = null;
    String synCanRejRefTotCountLastIndex = null;
    String synCanRejAbbrevNodeKey = null;
    String synCanRejAbbrevInSyncCandidates = null;

    CountDownLatch synCanRejWholeMethodLatch = null;
    CountDownLatch synCanRejRefCountListenerLatch = null;
    CountDownLatch synCanRejRefTotCountListenerLatch = null;
    CountDownLatch synCanRejSyncCandidatesTimestampsListenerLatch = null;
    CountDownLatch synCanRejSyncCandidatesListenerLatch = null;
    CountDownLatch synCanRejAbbrevKeyMapListenerLatch = null;
    CountDownLatch synCanRejAnswerAuthorListenerLatch = null;
    CountDownLatch synCanRejQueryAuthorListenerLatch = null;
    CountDownLatch synCanRejContainsSignsLatch = null;

    Map<String, Object> synCanRejAddMap = null;

    boolean synCanRejIsNewStyle = false;

    ListenerTimeoutFlag synCanRejListenersTimeout = null;

    final Object synCanRejListenersTimeoutGuard = new Object();
    /**
     * Public for the same reason as the addExpl guard: outside callbacks lock on it.
     */
    public final Object synCanRejListenersGuard = new Object();
    final Object synCanRejWholeMethodLatchGuard = new Object();

    /** Für clAdFr **/

    CountDownLatch clAdFrWholeMethodLatch = null;

    final Object clAdFrWholeMethodLatchGuard = new Object();

    Map<String, Object> clAdFrAddMap = null;

    /** Für relBusy **/

    CountDownLatch relBusyWholeMethodLatch = null;

    final Object relBusyWholeMethodLatchGuard = new Object();

    /** Für chanAvail **/

    CountDownLatch chanAvailWholeMethodLatch = null;

    final Object chanAvailWholeMethodLatchGuard = new Object();

    /** Für contSign **/

    CountDownLatch contSignWholeMethodLatch = null;

    final Object contSignWholeMethodLatchGuard = new Object();

    /** Für incSynCan **/

    int incSynCanBusyFlagTransactionResult = -1;

    /**
     * Starts at -1 until a fetched timestamp is stored.
     */
    long incSynCanFetchedTimestamp = -1l;

    ValueEventListener incSynCanListener = null;

    String incSynCanRefNum = null;

    Map<String, Object> incSynCanAddMap = null;

    CountDownLatch incSynCanLatch = null;
    CountDownLatch incSynCanWholeMethodLatch = null;

    /**
     * Public so the incSynCan listener code outside this class can share the lock.
     */
    public final Object incSynCanListenersGuard = new Object();
    final Object incSynCanWholeMethodLatchGuard = new Object();

    /** Für remAbbr **/

    CountDownLatch remAbbrWholeMethodLatch = null;

    final Object remAbbrWholeMethodLatchGuard = new Object();

    Map<String, Object> remAbbrAddMap = null;

    /** Für remAns **/

    CountDownLatch remAnsWholeMethodLatch = null;

    final Object remAnsWholeMethodLatchGuard = new Object();

    Map<String, Object> remAnsAddMap = null;

    /** Für remSynCan **/

    CountDownLatch remSynCanWholeMethodLatch = null;

    final Object remSynCanWholeMethodLatchGuard = new Object();

    Map<String, Object> remSynCanAddMap = null;

    /** Für getTimestamp **/

    CountDownLatch getTimestampWholeMethodLatch = null;

    final Object getTimestampWholeMethodLatchGuard = new Object();
    /**
     * A separate lock from the whole-method guard, so the inner timestamp state can be protected
     * without holding the outer one.
     */
    final Object getTimestampGuard = new Object();

    String getTimestampReturnValue = null;
    String getTimestampCurrentTimestamp = null;

    boolean getTimestampConnectionProblem = false;

    /**
     * Retry counters start at 0. They keep counting across calls unless they are reset.
     */
    int getTimestampConnectionRetryCounter = 0;

    CountDownLatch getTimestampLatch = null;

    /** Für setBusyFlag **/

    String setBusyFlagReturnValue = null;
    String setBusyFlagCurrentTimestamp = null;

    CountDownLatch setBusyFlagLatch = null;
    /**
     * An inner latch next to the outer one. Waiting on the wrong one would release a caller
     * before, or after, the step it depends on.
     */
    CountDownLatch setBusyFlagInnerLatch = null;
    CountDownLatch setBusyFlagWholeMethodLatch = null;

    final Object setBusyFlagWholeMethodLatchGuard = new Object();

    /**
     * Connection failures and an occupied busy flag are counted apart, so each kind of retry can
     * be limited on its own.
     */
    int setBusyFlagConnectionRetryCounter = 0;
    int setBusyFlagOccupiedRetryCounter = 0;

    boolean setBusyFlagConnectionProblem = false;

    /** Für releaseBusyFlag **/

    String releaseBusyFlagReturnValue = null;

    CountDownLatch releaseBusyFlagLatch = null;
    CountDownLatch releaseBusyFlagInnerLatch = null;
    CountDownLatch releaseBusyFlagWholeMethodLatch = null;

    final Object releaseBusyFlagWholeMethodLatchGuard = new Object();

    int releaseBusyFlagConnectionRetryCounter = 0;

    boolean releaseBusyFlagConnectionProblem = false;

    /** Für writeIn und writeInExt **/

    CountDownLatch writeInWholeMethodLatch = null;
    CountDownLatch writeInLatch = null;

    final Object writeInWholeMethodLatchGuard = new Object();

    String writeInReturnValue = null;

    int writeInConnectionRetryCounter = 0;

    boolean writeInConnectionProblem = false;

    CountDownLatch writeInExtWholeMethodLatch = null;
    CountDownLatch writeInExtLatch = null;

    final Object writeInExtWholeMethodLatchGuard = new Object();

    String writeInExtReturnValue = null;

    int writeInExtConnectionRetryCounter = 0;

    boolean writeInExtConnectionProblem = false;

    /** Für chkDat **/

    CountDownLatch chkDatWholeMethodLatch = null;
    CountDownLatch chkDatLatch = null;

    final Object chkDatWholeMethodLatchGuard = new Object();

    String chkDatReturnValue = null;

    int chkDatConnectionRetryCounter = 0;

    boolean chkDatConnectionProblem = false;

    /**
     * Public result map read by callers after an operation completes. It is null until filled.
     */
    public Map<String, String> newAnswerInfoPackage = null;

    boolean isIpixUser = false;

    /**
     * Starts a background thread that reads the user's Firebase credits, availability and
     * notification settings, creates a user record when none exists, and then updates the
     * local unknown-abbreviation storage.
     */
    public FirebaseDBHelper(String lang, SharedPreferences pref, final Context context){
        databaseUrl = context.getString(R.string.firebase_database_url);

        languageShortcut = "";
        UserID = "";
        firebaseLocalDAO = null;

        constructCreditsListener = null;
        constructAbbrevNameListener = null;
        constructAvailabilityListener = null;
        constructAdFreqListener = null;
        constructNotifyListener = null;

        constructCreditsListenerTimeoutThread = null;
        constructAbbrevNameListenerTimeoutThread = null;
        constructAvailabilityListenerTimeoutThread = null;
        constructAdFreqListenerTimeoutThread = null;
        constructNotifyListenerTimeoutThread = null;

        constructStoredKey = null;
        constructCredits = null;
        constructServiceAvailability = null;
        constructOwnAbbrevName = null;
        constructAdFreq = null;
        constructNotify = null;

        constructListenersTimeout = null;
        constructBusyFlagTransactionResult = -1;
        constructAddMap = null;
        constructWholeMethodLatch = null;
        constructCreditsListenerLatch = null;
        constructAbbrevNameListenerLatch = null;
        constructAvailabilityListenerLatch = null;
        constructAdFreqListenerLatch = null;
        constructNotifyListenerLatch = null;

        // Serialises whole runs of this background work. A later run waits until the
        // previous run has counted its latch down, then installs a fresh latch with count
        // 1. Every exit path below must count this latch down, or the next run blocks
        // forever.
        synchronized (constructWholeMethodLatchGuard){
            if (constructWholeMethodLatch !=null){
                if(constructWholeMethodLatch.getCount()> 0){
                    try{ constructWholeMethodLatch.await();}
                    catch (InterruptedException ie){ ie.printStackTrace(); }
                }
            }
            constructWholeMethodLatch = new CountDownLatch(1);
        }


        new Thread(new Runnable() { 

            @Override
            public void run() {

                // The values stored under "unknown_abbrevs_avail" and in the shared storage: 0
                // off, 1 on, and -1 written on failure paths as unknown.
                final int abbrevsOffValue = 0;
                final int abbrevOnValue = 1;

                constructCreditsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // Each callback moves its work onto a new thread. Firebase delivers
                        // callbacks on the main thread, and the availability callback goes on to
                        // start further reads and timeout threads.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Results are written under the listeners' latch guard. The latch
                                // is counted down outside it, once per callback; the count check
                                // keeps a second count-down from doing anything.
                                synchronized (constructListenersLatchGuard){
                                    if(dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            constructCredits = (String)dataSnapshot.getValue();
                                        }
                                        else{ constructCredits = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructCredits = "efha7^K#cjD$S*6"; }
                                }
                                if(constructCreditsListenerLatch.getCount() > 0) {
                                    constructCreditsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard){
                                    // Cancellation stores a separate marker string. The result
                                    // checks below treat it as an error rather than as a missing
                                    // node.
                                    constructCredits = "qr$we8&83#7@8";
                                }
                                if(constructCreditsListenerLatch.getCount() > 0) {
                                    constructCreditsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAdFreqListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if(dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            constructAdFreq = (String) dataSnapshot.getValue();
                                        }
                                        else{constructAdFreq = "efha7^K#cjD$S*6";}
                                    }
                                    else { constructAdFreq = "efha7^K#cjD$S*6"; }
                                }
                                if(constructAdFreqListenerLatch.getCount() > 0) {
                                    constructAdFreqListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructAdFreq = "qr$we8&83#7@8";
                                }
                                if(constructAdFreqListenerLatch.getCount() > 0) {
                                    constructAdFreqListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructNotifyListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if(dataSnapshot != null){
                                        if (dataSnapshot.exists()) {
                                            constructNotify = (String) dataSnapshot.getValue();
                                        }
                                        else { constructNotify = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructNotify = "efha7^K#cjD$S*6"; }
                                }
                                if(constructNotifyListenerLatch.getCount() > 0) {
                                    constructNotifyListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructNotify = "qr$we8&83#7@8";
                                }
                                if(constructNotifyListenerLatch.getCount() > 0) {
                                    constructNotifyListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAvailabilityListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean innerTimeoutFlag;
                                synchronized (constructListenersTimeoutGuard) {
                                    // Marks this request's timeout thread as turned off under the
                                    // same guard it checks. A timeout that fires after this point
                                    // no longer sets the shared flag or counts down the
                                    // availability latch.
                                    constructAvailabilityListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (constructListenersLatchGuard){
                                    if(dataSnapshot != null) {
                                        if(dataSnapshot.exists()){
                                            constructServiceAvailability = (String) dataSnapshot.getValue();
                                        }
                                        else { constructServiceAvailability = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructServiceAvailability = "efha7^K#cjD$S*6"; }
                                }
                                synchronized (constructListenersTimeoutGuard) {
                                    // The shared timeout flag is read before any follow-up reads
                                    // are started. If any earlier timeout thread already fired, no
                                    // further Firebase reads are issued and only the availability
                                    // latch is released.
                                    innerTimeoutFlag = constructListenersTimeout.getFlag();
                                }
                                if(!innerTimeoutFlag){
                                    // A node that does not exist yields the missing-node marker.
                                    // In that case no follow-up reads are started, so their
                                    // latches stay null and the waiting loop skips them.
                                    if(!constructServiceAvailability.equals("efha7^K#cjD$S*6")) {
                                        // "1" means the service is on. Credits, abbreviation name,
                                        // ad frequency and notify are all read then. Any other
                                        // value reads only the ad frequency.
                                        if (constructServiceAvailability.equals("1")) {
                                            // Each latch is assigned before its listener is
                                            // registered. The listener's callback counts this
                                            // latch down and must not find it null.
                                            constructAbbrevNameListenerLatch = new CountDownLatch(1);
                                            constructAbbrevNameListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructAbbrevNameListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("AbbrevName").addListenerForSingleValueEvent(constructAbbrevNameListener);
                                            constructAbbrevNameListenerTimeoutThread.start();

                                            constructCreditsListenerLatch = new CountDownLatch(1);
                                            constructCreditsListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructCreditsListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("Credits").addListenerForSingleValueEvent(constructCreditsListener);
                                            constructCreditsListenerTimeoutThread.start();

                                            constructAdFreqListenerLatch = new CountDownLatch(1);
                                            constructAdFreqListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructAdFreqListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("AdFreq").addListenerForSingleValueEvent(constructAdFreqListener);
                                            constructAdFreqListenerTimeoutThread.start();

                                            constructNotifyListenerLatch = new CountDownLatch(1);
                                            constructNotifyListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructNotifyListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("Notify").addListenerForSingleValueEvent(constructNotifyListener);
                                            constructNotifyListenerTimeoutThread.start();
                                        }
                                        else {
                                            // listeners for Credits, AbbrevName and Notify will
                                            // not run in this case
                                            constructAdFreqListenerLatch = new CountDownLatch(1);
                                            constructAdFreqListenerTimeoutThread =
                                                    new ListenerTimeoutThread(constructListenersTimeout,
                                                            constructListenersTimeoutGuard, constructAdFreqListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                                    .child("Users").child(constructStoredKey)
                                                    .child("AdFreq").addListenerForSingleValueEvent(constructAdFreqListener);
                                            constructAdFreqListenerTimeoutThread.start();
                                        }
                                    }
                                }
                                if(constructAvailabilityListenerLatch.getCount() > 0) {
                                    constructAvailabilityListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructServiceAvailability = "qr$we8&83#7@8";
                                }
                                if(constructAvailabilityListenerLatch.getCount() > 0) {
                                    constructAvailabilityListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                constructAbbrevNameListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    if(dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            constructOwnAbbrevName = (String) dataSnapshot.getValue();
                                        }
                                        else { constructOwnAbbrevName = "efha7^K#cjD$S*6"; }
                                    }
                                    else { constructOwnAbbrevName = "efha7^K#cjD$S*6"; }
                                }
                                if(constructAbbrevNameListenerLatch.getCount() > 0) {
                                    constructAbbrevNameListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (constructListenersLatchGuard) {
                                    constructOwnAbbrevName = "qr$we8&83#7@8";
                                }
                                if(constructAbbrevNameListenerLatch.getCount() > 0) {
                                    constructAbbrevNameListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synchronized (prefsGuard) {
                    prefs = pref;
                }
                // The Firebase root child is the language code in upper case; every path in this
                // class starts there.
                languageShortcut = lang.toUpperCase();
                firebaseReference = FirebaseDatabase.getInstance().getReference();

                // The local DAO is created and opened under its guard. An SQLException is only
                // printed, so the DAO object stays set even when it failed to open.
                synchronized (firebaseLocalDAOGuard) {
                    firebaseLocalDAO = new FirebaseLocalDAO(context);
                    try {
                        firebaseLocalDAO.open();
                    } catch (SQLException se) {
                        se.printStackTrace();
                    }
                }

                //  Determine availability for this user
                constructStoredKey = null;
                synchronized (prefsGuard) {
                    // "null" as a text value marks that no Firebase key has been stored yet. The
                    // default is a string, so the comparisons below never see a Java null.
                    constructStoredKey = prefs.getString("firebasekey", "null");
                }
                if (constructStoredKey.equals("null")) {
                    //Generate Key
                    UserID = FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                            .child("Users").push().getKey();

                } else {
                    UserID = constructStoredKey;
                }

                // A new user record is created only when no key was stored and a key could be
                // generated. Otherwise the stored key is used to read the existing record.
                if (constructStoredKey.equals("null") && UserID != null) {

                    constructBusyFlagTransactionResult = -1;

                    // The multi-path write is done while the busy flag is held. The same map also
                    // stamps BusyFlag/LastChange and WriterID with this user's ID.
                    setBusyFlag(new BusyFlagSetCallback() {
                        @Override
                        public void busyFlagSetSuccess() {
                            // A switch on a constant runs only case 0. It works as a block that
                            // break can leave.
                            switch (0){
                                case 0:

                                    boolean mustReturn = false;

                                    constructAddMap = new HashMap<>();
                                    // A new user starts with ranking 0, 3 credits, no open
                                    // question and the service on. These values are mirrored
                                    // locally once the write succeeds.
                                    constructAddMap.put("Users/" + UserID
                                            + "/Ranking", "0");
                                    constructAddMap.put("Users/" + UserID
                                            + "/Credits", "3");
                                    constructAddMap.put("Users/" + UserID
                                            + "/HasQuestion", "0");
                                    constructAddMap.put("Users/" + UserID
                                            + "/ServiceAvailable", "1");
                                    constructAddMap.put("BusyFlag/LastChange",
                                            ServerValue.TIMESTAMP);
                                    constructAddMap.put("BusyFlag/WriterID", UserID);

                                    if (constructAddMap != null) {
                                        if (!constructAddMap.isEmpty()) {

                                            writeInFirebaseDB(constructAddMap, new WriteInFirebaseCallback() {
                                                @Override
                                                public void writeSuccess() {
                                                    releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                                            SharedPreferences.Editor editor;
                                                            synchronized (prefsGuard) {
                                                                editor = prefs.edit();
                                                            }
                                                            // The generated key is saved only after a successful
                                                            // write. A failed write leaves "firebasekey" unset,
                                                            // so the next run tries to create the user again.
                                                            editor.putString("firebasekey", UserID);
                                                            editor.apply();

                                                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                UnknownAbbrevsStorage.getInstance().creditsAvailable = 3;
                                                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevOnValue;
                                                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                                                            }
                                                            editor.putInt("unknown_abbrevs_avail",
                                                                    abbrevOnValue);
                                                            editor.apply();
                                                            // The busy-flag release counts down the whole-run
                                                            // latch whether or not the release itself succeeded.
                                                            constructWholeMethodLatch.countDown();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void writeFail() {
                                                    // Release the busy flag
                                                    releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean isSuccess) {
                                                            constructWholeMethodLatch.countDown();
                                                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                // -1 in the shared storage, together with the
                                                                // placeholder abbreviation, marks the user info as
                                                                // unknown after a failure.
                                                                UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                            }
                                                            SharedPreferences.Editor editor;
                                                            synchronized (prefsGuard) {
                                                                editor = prefs.edit();
                                                            }
                                                            editor.putInt("unknown_abbrevs_avail", -1);
                                                            editor.apply();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            mustReturn = true;
                                        }
                                    } else {
                                        mustReturn = true;
                                    }

                                    // Reached only when the update map is null or empty. The flag
                                    // is then released without writing, and the user info is
                                    // marked unknown.
                                    if (mustReturn) {
                                        // Release the busy flag
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                constructWholeMethodLatch.countDown();
                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                    UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                }
                                                SharedPreferences.Editor editor;
                                                synchronized (prefsGuard) {
                                                    editor = prefs.edit();
                                                }
                                                editor.putInt("unknown_abbrevs_avail", -1);
                                                editor.apply();
                                            }
                                        });
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        @Override
                        public void busyFlagSetFail() {
                            // If the busy flag could not be taken, nothing is written. The run
                            // still ends by counting down its latch and marking the user info
                            // unknown.
                            constructWholeMethodLatch.countDown();
                            synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                            }
                            SharedPreferences.Editor editor;
                            synchronized (prefsGuard) {
                                editor = prefs.edit();
                            }
                            editor.putInt("unknown_abbrevs_avail", -1);
                            editor.apply();
                        }
                    });
                } else {

                    // Determine whether user account is configured correctly

                    synchronized (constructListenersTimeoutGuard) {
                        // A fresh timeout flag for this run. Every timeout thread started from
                        // here on shares it.
                        constructListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // The results are cleared and the availability read is started under the
                    // listeners' guard. A callback can only store its value after this block has
                    // finished resetting the fields.
                    synchronized (constructListenersLatchGuard) {

                        constructCredits = null;
                        constructServiceAvailability = null;
                        constructNotify = null;
                        constructAdFreq = null;
                        constructOwnAbbrevName = null;
                        constructNotify = null;

                        constructAvailabilityListenerLatch = new CountDownLatch(1);
                        constructAvailabilityListenerTimeoutThread =
                                new ListenerTimeoutThread(constructListenersTimeout,
                                        constructListenersTimeoutGuard, constructAvailabilityListenerLatch);
                        FirebaseDatabase.getInstance().getReference().child(languageShortcut)
                                .child("Users").child(constructStoredKey)
                                .child("ServiceAvailable").addListenerForSingleValueEvent(constructAvailabilityListener);
                        // The timeout thread is started after the listener is registered. Either
                        // the callback or the timeout releases the availability latch.
                        constructAvailabilityListenerTimeoutThread.start();

                    }

                    // Waits on each listener latch in turn: availability, credits, abbreviation
                    // name, ad frequency, notify. The list is rebuilt on every pass because the
                    // later latches are only created inside the availability callback. A latch
                    // still null when its turn comes is skipped, not awaited.
                    for(int k = 0; k<Arrays.asList(constructAvailabilityListenerLatch,
                            constructCreditsListenerLatch, constructAbbrevNameListenerLatch,
                            constructAdFreqListenerLatch, constructNotifyListenerLatch).size();
                        k++){
                        List<CountDownLatch> latchCheckList =
                                Arrays.asList(constructAvailabilityListenerLatch,
                                        constructCreditsListenerLatch, constructAbbrevNameListenerLatch,
                                        constructAdFreqListenerLatch, constructNotifyListenerLatch);
                        if(latchCheckList.get(k) != null) {
                            try {
                                latchCheckList.get(k).await();
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                        }
                    }

                    boolean noErrors = true;
                    boolean incompleteNode = false;
                    boolean availabilitySetToZero = false;
                    boolean timeoutFlag = false;
                    synchronized (constructListenersTimeoutGuard) {
                        timeoutFlag = constructListenersTimeout.getFlag();
                    }
                    // When any read timed out, none of the result flags are set. Only the final
                    // else branch runs, marking the user info unknown.
                    if(!timeoutFlag){
                        // A null availability means the callback never stored a value. This only
                        // happens if the latch was released some other way, and it counts as an
                        // error.
                        if(constructServiceAvailability == null){
                            noErrors = false;
                        }
                        else if (constructServiceAvailability.equals("qr$we8&83#7@8")){
                            noErrors = false;
                        }
                        else if(constructServiceAvailability.equals("1")) {
                            // With the service on, every one of the five values must be present
                            // and not cancelled.
                            List<String> errorCheckList = Arrays.asList(constructCredits,
                                    constructServiceAvailability, constructOwnAbbrevName,
                                    constructAdFreq, constructNotify);
                            for(int k = 0; k<errorCheckList.size(); k++){
                                if(errorCheckList.get(k) == null){
                                    noErrors = false;
                                }
                                else if(errorCheckList.get(k).equals("qr$we8&83#7@8")){
                                    noErrors = false;
                                }
                            }
                            // A missing credits or availability node means the record is
                            // incomplete and gets rebuilt. A missing abbreviation name, ad
                            // frequency or notify node is allowed.
                            errorCheckList = Arrays.asList(constructCredits,
                                    constructServiceAvailability);
                            for(int k = 0; k<errorCheckList.size(); k++){
                                if(errorCheckList.get(k) == null){
                                    noErrors = false;
                                }
                                else if(errorCheckList.get(k).equals("efha7^K#cjD$S*6")){
                                    incompleteNode = true;
                                }
                            }
                        }
                        else if(constructServiceAvailability.equals("0")){
                            availabilitySetToZero = true;
                        }
                        else{ incompleteNode = true; }
                    }

                    // "0" turns the service off locally, with 0 credits and no open question. The
                    // ad frequency is still applied if it was read successfully.
                    if(availabilitySetToZero && !timeoutFlag) {

                        SharedPreferences.Editor editor;
                        synchronized (prefsGuard){editor = prefs.edit();}
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            UnknownAbbrevsStorage.getInstance().creditsAvailable = 0;
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevsOffValue;
                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                        }
                        editor.putInt("unknown_abbrevs_avail", abbrevsOffValue);
                        editor.apply();

                        if(constructAdFreq != null) {
                            if (!constructAdFreq.equals("efha7^K#cjD$S*6")
                                    && !constructAdFreq.equals("qr$we8&83#7@8")) {
                                // The ad frequency is stored locally as an int. clearAdFreq is
                                // then called for this user's ID once the value has been copied.
                                editor.putInt("un_ab_ad_freq", Integer.valueOf(
                                        constructAdFreq));
                                editor.apply();
                                clearAdFreq(UserID);
                            }
                        }

                        constructWholeMethodLatch.countDown();
                    }

                    else if(noErrors && !incompleteNode && !timeoutFlag) {

                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            // Credits arrive as a string and are parsed here; only the missing and
                            // cancelled markers were ruled out above.
                            UnknownAbbrevsStorage.getInstance().creditsAvailable =
                                    Integer.valueOf(constructCredits);
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevOnValue;
                            // A missing AbbrevName node means the user has no active question. Any
                            // other value becomes the user's own pending abbreviation.
                            if (constructOwnAbbrevName.equals("efha7^K#cjD$S*6")) {
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                            } else {
                                UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 1;
                                UnknownAbbrevsStorage.getInstance().myOwnAbbrev =
                                        constructOwnAbbrevName;
                            }
                        }

                        SharedPreferences.Editor editor;
                        synchronized (prefsGuard){editor = prefs.edit();}
                        // The availability is known to be "1" here, so 1 is stored under
                        // "unknown_abbrevs_avail".
                        editor.putInt("unknown_abbrevs_avail", Integer.valueOf(
                                constructServiceAvailability));
                        editor.apply();

                        if(!constructAdFreq.equals("efha7^K#cjD$S*6")) {
                            editor.putInt("un_ab_ad_freq", Integer.valueOf(
                                    constructAdFreq));
                            editor.apply();
                            clearAdFreq(UserID);
                        }

                        // A notify value that exists is passed on for the new-answer check. A
                        // missing one runs the check without data.
                        if(!constructNotify.equals("efha7^K#cjD$S*6")) {
                            loadDataForNewAnswerCheck(true,constructNotify);
                        }
                        else{ loadDataForNewAnswerCheck(false,null); }

                        constructWholeMethodLatch.countDown();
                    }
                    else if(incompleteNode && !timeoutFlag){
                        setBusyFlag(new BusyFlagSetCallback() {
                            @Override
                            public void busyFlagSetSuccess() {
                                switch (0){
                                    case 0:

                                        boolean mustReturn = false;

                                        constructAddMap = new HashMap<>();
                                        constructAddMap.put("Users/" + UserID
                                                + "/Ranking", "0");
                                        constructAddMap.put("Users/" + UserID
                                                + "/Credits", "3");
                                        constructAddMap.put("Users/" + UserID
                                                + "/HasQuestion", "0");
                                        constructAddMap.put("Users/" + UserID
                                                + "/ServiceAvailable", "1");
                                        constructAddMap.put("BusyFlag/LastChange",
                                                ServerValue.TIMESTAMP);
                                        constructAddMap.put("BusyFlag/WriterID", UserID);

                                        if (constructAddMap != null) {
                                            if (!constructAddMap.isEmpty()) {

                                                writeInFirebaseDB(constructAddMap, new WriteInFirebaseCallback() {
                                                    @Override
                                                    public void writeSuccess() {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                // On this path only the availability preference is
                                                                // written; "firebasekey" is already stored.
                                                                SharedPreferences.Editor editor;
                                                                synchronized (prefsGuard) {
                                                                    editor = prefs.edit();
                                                                }
                                                                editor.putInt("unknown_abbrevs_avail",
                                                                        abbrevOnValue);
                                                                editor.apply();
                                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = 3;
                                                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = abbrevOnValue;
                                                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 0;
                                                                }
                                                                constructWholeMethodLatch.countDown();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail() {
                                                        // Release the busy flag
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                constructWholeMethodLatch.countDown();
                                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                                    UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                mustReturn = true;
                                            }
                                        } else {
                                            mustReturn = true;
                                        }

                                        if (mustReturn) {
                                            // Release the busy flag
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    constructWholeMethodLatch.countDown();
                                                    synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                                        UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                                        UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                                        UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                                        UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void busyFlagSetFail() {
                                constructWholeMethodLatch.countDown();
                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                                    UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                                    UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                                    UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                                    UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                                }
                            }
                        });
                    }
                    else {
                        // Reached on timeout, on a read error or cancellation, or on null results.
                        // Only the in-memory user info is marked unknown; the preferences are left
                        // unchanged.
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            UnknownAbbrevsStorage.getInstance().creditsAvailable = -1;
                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = -1;
                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = "(skrót)";
                            UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = -1;
                        }
                        constructWholeMethodLatch.countDown();
                    }

                }
            }
        }).start();
    }

    public FirebaseDBHelper(SharedPreferences pr, String lang, CheckDBService s) {}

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

    public void clearInstance(){
        // Clears the static reference only; this object keeps its own state.
        instance = null;
    }

    public static boolean isInstanceNull(){return instance == null;}

    //Fetches new abbreviations from Firebase in limited batches and stores them in the local DB
    public void syncLocalDBAbbrevs(final boolean forceSynchro) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This waits while still holding the guard, so concurrent callers queue up here
                // behind the same latch.
                synchronized (constructWholeMethodLatchGuard) {
                    if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                synchronized (synLocDBWholeMethodLatchGuard) {
                    if (synLocDBWholeMethodLatch != null && synLocDBWholeMethodLatch.getCount() > 0) {
                        try {
                            synLocDBWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Created under the guard so that the next call blocks until this run counts
                    // it down at the end.
                    synLocDBWholeMethodLatch = new CountDownLatch(1);
                }
                synLocDBAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean timeoutFlag;
                                synchronized (synLocDBListenersTimeoutGuard) {
                                    // Switch the pending timeout thread off before reading the
                                    // flag. If the timeout has already fired, the flag is true and
                                    // this result is ignored without touching the latch.
                                    synLocDBAbbrevListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (synLocDBListenersTimeoutGuard) {
                                    timeoutFlag = synLocDBListenersTimeout.getFlag();
                                }
                                // The flag object is shared by every query of one sync run and is
                                // never reset. After one timeout, all later results in the same
                                // run are dropped.
                                if (!timeoutFlag) {
                                    synchronized (synLocDBListenersLatchGuard) {
                                        Map<String, Map<String, Object>> abbrevs = null;
                                        String oldestInRange = "";
                                        String newestInRange = "";
                                        if (dataSnapshot != null && dataSnapshot.exists()) {
                                            abbrevs = (Map<String, Map<String, Object>>) dataSnapshot.getValue();
                                            if (abbrevs != null) {
                                                for (Map.Entry<String, Map<String, Object>> entry : abbrevs.entrySet()) {
                                                    Map<String, Object> abbrev = entry.getValue();
                                                    String key = entry.getKey();
                                                    if (abbrev.containsKey("Created") && abbrev.containsKey("AbbrevName")) {
                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.addNewAbbrev(String.valueOf(abbrev.get("AbbrevName")), String.valueOf(abbrev.get("Created")), key);
                                                        }
                                                        // Created is compared numerically as a Long, so a
                                                        // value that is not a whole number throws
                                                        // NumberFormatException here.
                                                        if (oldestInRange.equals("") || (Long.valueOf(oldestInRange) > Long.valueOf(String.valueOf(abbrev.get("Created"))))) {
                                                            oldestInRange = String.valueOf(abbrev.get("Created"));
                                                        }
                                                        if (newestInRange.equals("") || (Long.valueOf(newestInRange) < Long.valueOf(String.valueOf(abbrev.get("Created"))))) {
                                                            newestInRange = String.valueOf(abbrev.get("Created"));
                                                        }
                                                    }
                                                }
                                                // Counts every returned child, including those
                                                // skipped for lacking Created or AbbrevName.
                                                synLocDBAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBAbbrevSyncCounter) + abbrevs.size());
                                            }
                                        }
                                        if (!oldestInRange.equals("") && !newestInRange.equals("")) {
                                            // A full batch from limitToLast may have left older
                                            // entries in the range unread. So only the span from
                                            // the oldest received value up to the newest timestamp
                                            // is stored as checked.
                                            if (abbrevs.size() >= synLocDBCurrentAbbrevsLimit) {
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(oldestInRange, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                // A short batch means the whole queried range was
                                                // read. The queried start is stored unless the DAO
                                                // returned its fixed marker string, in which case
                                                // the oldest received value is used.
                                                if (!(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                    }
                                                } else {
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.saveAbbrevsCheckedArea(oldestInRange, synLocDBNewestTimestamp);
                                                    }
                                                }
                                            }
                                        } else {
                                            // No usable entries came back, so the whole queried
                                            // range is stored as checked, starting from 0 when
                                            // there was no lower bound.
                                            if (!(synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea(synLocDBOldestTimestamp, synLocDBNewestTimestamp);
                                                }
                                            } else {
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveAbbrevsCheckedArea("0", synLocDBNewestTimestamp);
                                                }
                                            }
                                        }
                                    }
                                    // Stops after 7 abbreviations in total or once the cycle count
                                    // reaches 4. Because cycles starts at 1, at most three
                                    // follow-up queries run.
                                    if (Integer.valueOf(synLocDBAbbrevSyncCounter) < 7 && synLocDBCycles < 4) {
                                        synchronized (firebaseLocalDAOGuard) {
                                            synLocDBOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                            synLocDBNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("AbbrevsAreas");
                                        }
                                        if (synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !(synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                            // An unchecked area with only a known end is queried
                                            // from 0.
                                            synLocDBOldestTimestamp = "0";
                                        }
                                        if (!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !(synLocDBNewestTimestamp.equals("kfj&64H83)8&32#*,9*7"))) {
                                            // Both ends being "0" means no unchecked area is left,
                                            // so the run ends.
                                            if (synLocDBOldestTimestamp.equals("0") && (synLocDBNewestTimestamp.equals("0"))) {
                                                if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                                    synLocDBAbbrevListenerLatch.countDown();
                                            } else {
                                                // Requests only what is still missing from the total
                                                // of 7. For example, a counter of 5 gives a limit of
                                                // 2.
                                                int limit = 7 - Integer.valueOf(synLocDBAbbrevSyncCounter);
                                                synLocDBCycles++;
                                                // The new timeout thread shares the run's flag and
                                                // latch, so a timeout on any query ends the whole
                                                // run.
                                                synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);
                                                Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBOldestTimestamp)).endAt(Long.valueOf(synLocDBNewestTimestamp));
                                                // Set before the query is sent so that the listener
                                                // compares the batch size against this query's
                                                // limit.
                                                synLocDBCurrentAbbrevsLimit = limit;
                                                query.limitToLast(limit).addListenerForSingleValueEvent(synLocDBAbbrevListener);
                                                synLocDBAbbrevListenerTimeoutThread.start();
                                            }
                                        } else {
                                            if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                                synLocDBAbbrevListenerLatch.countDown();
                                        }
                                    } else {
                                        if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                            synLocDBAbbrevListenerLatch.countDown();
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
                                synchronized (synLocDBListenersLatchGuard) {
                                    if (synLocDBAbbrevListenerLatch.getCount() > 0)
                                        synLocDBAbbrevListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };
                boolean canSynchronize;
                synchronized (firebaseLocalDAOGuard) {
                    if (forceSynchro)
                        canSynchronize = true;
                    else
                        canSynchronize = firebaseLocalDAO.countNotSeenAbbrevs() <= 3;
                }
                boolean userLoggedIn;
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    // Only an availability value of 1 allows the sync.
                    if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1)
                        userLoggedIn = true;
                    else
                        userLoggedIn = false;
                }
                if (canSynchronize && userLoggedIn) {
                    synLocDBCurrentTimestampLatch = new CountDownLatch(1);
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String timestamp) {
                            synLocDBNewestTimestamp = timestamp;
                            synLocDBCurrentTimestampLatch.countDown();
                        }
                    }, "Abbrevs");
                    try {
                        // This await has no timeout, so the callback has to be invoked or this
                        // thread never continues.
                        synLocDBCurrentTimestampLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (firebaseLocalDAOGuard) {
                        synLocDBOldestTimestamp = firebaseLocalDAO.getEndOfAbbrevsCheckedArea();
                    }
                    synchronized (synLocDBListenersTimeoutGuard) {
                        synLocDBListenersTimeout = new ListenerTimeoutFlag();
                    }
                    // When the timestamp request returns this fixed string, no query is made and
                    // the run goes straight to releasing the method latch.
                    if (!synLocDBNewestTimestamp.equals("qr$we8&83#7@8")) {
                        synLocDBAbbrevListenerLatch = new CountDownLatch(1);
                        synLocDBAbbrevSyncCounter = "0";
                        synLocDBCycles = 1;
                        if (!synLocDBOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);
                            Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBOldestTimestamp)).endAt(Long.valueOf(synLocDBNewestTimestamp));
                            synLocDBCurrentAbbrevsLimit = 7;
                            query.limitToLast(7).addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            synLocDBAbbrevListenerTimeoutThread.start();
                        } else {
                            synLocDBAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBListenersTimeout, synLocDBListenersTimeoutGuard, synLocDBAbbrevListenerLatch);
                            // With no checked end stored, the query has no lower bound and takes
                            // the newest 7 up to the current timestamp.
                            Query query = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").orderByChild("Created").endAt(Long.valueOf(synLocDBNewestTimestamp));
                            synLocDBCurrentAbbrevsLimit = 7;
                            query.limitToLast(7).addListenerForSingleValueEvent(synLocDBAbbrevListener);
                            synLocDBAbbrevListenerTimeoutThread.start();
                        }
                        try {
                            // Released by the last listener, by onCancelled, or by the timeout
                            // thread.
                            synLocDBAbbrevListenerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs on every path, including when nothing was synced, so the next waiting call
                // can proceed.
                synLocDBWholeMethodLatch.countDown();
            }
        }).start();
    }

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

    //sync local database of sync candidates with firebase (only if the local count of sync candidates is nearly empty)
    public void syncLocalDBSyncCand (){ //needs Internet Access!
        // Returns at once. All waiting and Firebase calls happen on the new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The wait happens while holding the guard, so other threads locking this guard
                // block for as long as the construction runs.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null) {    //wait for a running construction
                        if (constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                synchronized (synLocDBSyncCandWholeMethodLatchGuard) { //to block the whole method if it is already running
                    if (synLocDBSyncCandWholeMethodLatch != null) {
                        if (synLocDBSyncCandWholeMethodLatch.getCount() > 0) {
                            try {
                                synLocDBSyncCandWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The new latch is created inside the guard, so a later call waits here until
                    // this run counts it down at the end.
                    synLocDBSyncCandWholeMethodLatch = new CountDownLatch(1);
                }
                // One listener object serves the first query and every follow-up query of the run.
                // Each callback does its work on a new thread, so DAO locks and latch waits never
                // block the Firebase callback thread.
                synLocDBSyncCandAbbrevListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    // Turning the timeout thread off and reading the flag both
                                    // happen under the same guard the timeout thread uses. So
                                    // either the timeout has already fired and the flag is true,
                                    // or it will never fire for this query.
                                    synLocDBSyncCandAbbrevListenerTimeoutThread.turnedOff = true;
                                }
                                boolean toStopExecution = false;
                                synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                                    toStopExecution = synLocDBSyncCandListenersTimeout.getFlag();
                                }
                                if (!toStopExecution) {
                                    synchronized (synLocDBSyncCandListenersLatchGuard) {
                                        String oldestTimestamp = ""; //oldest timestamp that has been read from firebase
                                        String newestTimestamp = "";
                                        Map<String, Map<String, Object>> dataMap = null;
                                        // A missing snapshot still falls through, so the queried
                                        // range is recorded as checked.
                                        if (dataSnapshot == null || !dataSnapshot.exists()) {
                                            //nothing has been read, only the checked area is saved below
                                        } else {
                                            dataMap = (Map<String, Map<String, Object>>) dataSnapshot.getValue();
                                            if (dataMap != null) {
                                                for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
                                                    Map<String, Object> entrySubMap = entry.getValue();
                                                    String abbrevNodeKey = entry.getKey();
                                                    // Nodes without both fields are not stored and do
                                                    // not move the timestamps.
                                                    if (entrySubMap.containsKey("Created") && (entrySubMap.containsKey("AbbrevName"))) {
                                                        synchronized (firebaseLocalDAOGuard) {
                                                            firebaseLocalDAO.addNewSyncCand(String.valueOf(entrySubMap.get("AbbrevName")), String.valueOf(entrySubMap.get("Created")), abbrevNodeKey);
                                                        }
                                                        // Created is parsed with Long.valueOf, so a
                                                        // non-numeric Created value throws
                                                        // NumberFormatException in this thread, and then the
                                                        // listener latch is released only by the timeout
                                                        // thread.
                                                        if (oldestTimestamp.equals("") || Long.valueOf(oldestTimestamp) > Long.valueOf(String.valueOf(entrySubMap.get("Created")))) {    //if oldestTimestamp is '' or bigger
                                                            oldestTimestamp = String.valueOf(entrySubMap.get("Created"));   //String.valueOf() is used to convert Object into String
                                                        }
                                                        if (newestTimestamp.equals("") || Long.valueOf(newestTimestamp) < Long.valueOf(String.valueOf(entrySubMap.get("Created")))) {
                                                            newestTimestamp = String.valueOf(entrySubMap.get("Created"));
                                                        }
                                                    }
                                                }
                                                // The counter is kept as a String and grows by
                                                // dataMap.size(), which also counts nodes skipped
                                                // for lacking Created or AbbrevName. Example: "0"
                                                // plus 3 fetched nodes gives "3", and the check
                                                // below then ends the loop.
                                                synLocDBSyncCandAbbrevSyncCounter = String.valueOf(Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter) + dataMap.size()); //Increase the synchronisation count by the number of fetched nodes.
                                            }
                                        }
                                        // An empty answer marks the whole queried range as
                                        // checked. Without a previous end of the checked area, the
                                        // range is marked from "0".
                                        if (oldestTimestamp.equals("") || newestTimestamp.equals("")) { //No sync candidate found in the range.
                                            if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //Set checked area in range between old oldest and newest timestamp
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                                }
                                            } else { //Set checked area in range between zero and newest timestamp
                                                synchronized (firebaseLocalDAOGuard) {
                                                    firebaseLocalDAO.saveSyncCandidatesCheckedArea("0", synLocDBSyncCandNewestTimestamp);
                                                }
                                            }
                                        } else if (dataMap.size() >= synLocDBSyncCandCurrentAbbrevsLimit) { //The limit was reached, so only the range from the oldest fetched timestamp up to the newest timestamp is checked.
                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveSyncCandidatesCheckedArea(oldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                            }
                                        } else if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //Fewer nodes than the limit, so the whole range was retrieved.
                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveSyncCandidatesCheckedArea(synLocDBSyncCandOldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                            }
                                        } else {
                                            // Reached only when the query had no start bound and
                                            // returned fewer nodes than the limit, so the range is
                                            // marked from the oldest fetched timestamp.
                                            synchronized (firebaseLocalDAOGuard) {
                                                firebaseLocalDAO.saveSyncCandidatesCheckedArea(oldestTimestamp, synLocDBSyncCandNewestTimestamp);
                                            }
                                        }
                                    }
                                    //do further processing or trigger stopping of the loop
                                    //cycles correspond to the executed checks
                                    int oldCounter = Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter);
                                    // Another fetch runs only while fewer than 3 nodes were
                                    // counted and cycles is below 4. Cycles starts at 1, so there
                                    // are at most 3 follow-up queries per run.
                                    if (oldCounter < 3 && synLocDBSyncCandCycles < 4) { //check not more often than 4 times per sync candidates sync check - for safety.
                                        synchronized (firebaseLocalDAOGuard) {
                                            synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getOldestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                            synLocDBSyncCandNewestTimestamp = firebaseLocalDAO.getNewestTimestampOfNewestUncheckedArea("SyncCandidatesAreas");
                                        }
                                        // An unchecked area with no known start is queried from
                                        // "0".
                                        if (synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //If newest is available, but oldest not, then assign oldest the "0" value.
                                            synLocDBSyncCandOldestTimestamp = "0";
                                        }
                                        // If the newest timestamp is still the marker string, no
                                        // follow-up query is made and the latch is released.
                                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7") && !synLocDBSyncCandNewestTimestamp.equals("kfj&64H83)8&32#*,9*7")) { //oldest and newest are both set - only in this case it has to be further processed
                                            // Both values "0" means no unchecked area is left, so
                                            // the run ends without another query.
                                            if (synLocDBSyncCandOldestTimestamp.equals("0") && synLocDBSyncCandNewestTimestamp.equals("0")) { //nothing left to check, only release the latch
                                                if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                    synLocDBSyncCandAbbrevListenerLatch.countDown();
                                                }
                                            } else { //fetch the remaining sync candidates of the unchecked area
                                                // Asks only for the nodes still missing to reach 3.
                                                // Example: a counter of "1" gives a limit of 2. The
                                                // counter is below 3 here, so the limit is at least
                                                // 1.
                                                int limit = (3 - Integer.valueOf(synLocDBSyncCandAbbrevSyncCounter));
                                                ++synLocDBSyncCandCycles;
                                                // The new timeout thread shares this run's flag, so
                                                // once any timeout has fired, every later callback
                                                // of the run stops processing.
                                                synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                                                Query listenerQuery = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBSyncCandOldestTimestamp)).endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp));
                                                synLocDBSyncCandCurrentAbbrevsLimit = limit;
                                                listenerQuery.limitToLast(limit).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener); //New listener with limit.
                                                synLocDBSyncCandAbbrevListenerTimeoutThread.start();
                                            }
                                        } else {
                                            if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                                synLocDBSyncCandAbbrevListenerLatch.countDown();
                                            }
                                        }
                                    } else {
                                        if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) {
                                            synLocDBSyncCandAbbrevListenerLatch.countDown();
                                        }
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        //release the listener latch in a separate thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synLocDBSyncCandListenersLatchGuard) {
                                    // The latch count is 1, so this releases the waiting run at
                                    // most once, even if the timeout thread also counts it down.
                                    if (synLocDBSyncCandAbbrevListenerLatch.getCount() > 0) { //the latch is only released once
                                        synLocDBSyncCandAbbrevListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };
                boolean syncWithFirebase = false;
                synchronized (firebaseLocalDAOGuard) {
                    // A sync is needed only when 2 or fewer candidates are stored locally.
                    if (firebaseLocalDAO.getSyncCandCount() <= 2) {
                        syncWithFirebase = true; //do the sync if local database sync candidates count is not more than two
                    }
                }
                boolean userLoggedIn = false;
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                    // The sync runs only when the availability value is exactly 1.
                    if (UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability == 1) {
                        userLoggedIn = true;
                    }
                }
                if (syncWithFirebase && userLoggedIn) { //synchronize with Firebase, if the local database has no more than two sync candidates
                    //calls to firebase
                    synLocDBSyncCandCurrentTimestampLatch = new CountDownLatch(1);
                    getCurrentTimestampWithHttp(new GetCurrentTimestampCallback() {
                        @Override
                        public void onTimestampReceived(String timestampString) {
                            synLocDBSyncCandNewestTimestamp = timestampString;
                            synLocDBSyncCandCurrentTimestampLatch.countDown();
                        }
                    }, "SyncCand");
                    try {
                        // This waits with no timeout, so the run and the whole-method latch stay
                        // held until the callback counts the latch down.
                        synLocDBSyncCandCurrentTimestampLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //load local database checked area to decide the areas the fetches have to make
                    synchronized (firebaseLocalDAOGuard) {
                        synLocDBSyncCandOldestTimestamp = firebaseLocalDAO.getEndOfSyncCandCheckedArea();
                    }

                    //new timeout flag for the listeners of this run
                    synchronized (synLocDBSyncCandListenersTimeoutGuard) {
                        synLocDBSyncCandListenersTimeout = new ListenerTimeoutFlag();
                    }

                    // If the newest timestamp equals this marker string, no query is made and the
                    // run ends.
                    if (!synLocDBSyncCandNewestTimestamp.equals("qr$we8&83#7@8")) {
                        synLocDBSyncCandAbbrevListenerLatch = new CountDownLatch(1);
                        synLocDBSyncCandAbbrevSyncCounter = "0";
                        synLocDBSyncCandCycles = 1;
                        // If the stored end of the checked area is the marker string, the query
                        // below has no start bound.
                        if (!synLocDBSyncCandOldestTimestamp.equals("kfj&64H83)8&32#*,9*7")) {
                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                            Query listenerQuery = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").startAt(Long.valueOf(synLocDBSyncCandOldestTimestamp)).endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp));
                            synLocDBSyncCandCurrentAbbrevsLimit = 3;
                            // Takes the 3 newest candidates whose Created value lies between the
                            // checked end and the current timestamp.
                            listenerQuery.limitToLast(3).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                            synLocDBSyncCandAbbrevListenerTimeoutThread.start();
                        } else { //no checked area yet, so query everything up to the newest timestamp
                            synLocDBSyncCandAbbrevListenerTimeoutThread = new ListenerTimeoutThread(synLocDBSyncCandListenersTimeout, synLocDBSyncCandListenersTimeoutGuard, synLocDBSyncCandAbbrevListenerLatch);
                            Query listenerQuery = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("Created").endAt(Long.valueOf(synLocDBSyncCandNewestTimestamp));
                            synLocDBSyncCandCurrentAbbrevsLimit = 3;
                            listenerQuery.limitToLast(3).addListenerForSingleValueEvent(synLocDBSyncCandAbbrevListener);
                            synLocDBSyncCandAbbrevListenerTimeoutThread.start();
                        }
                        try {
                            // This run thread waits here until the listener chain finishes, fails
                            // or times out.
                            synLocDBSyncCandAbbrevListenerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This is reached on every path, including the one without a sync, so later calls
                // are never left blocked on this latch.
                synLocDBSyncCandWholeMethodLatch.countDown();
            }
        }).start();

    }

    // Adds a new abbreviation query of the user, optionally removing the
    // abbreviation the user has asked before. The "BaseBrowserActivity"
    // observer is told about the result.
    // Marker values: "efha7^K#cjD$S*6" means that no data was found,
    // "qr$we8&83#7@8" means that the read was cancelled.
    public void initializeNewAbbrevAddition(final String abbrevToAdd, final boolean isOverriding) {

        final boolean fIsAbbrevOverriding = isOverriding;

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized(constructWholeMethodLatchGuard) {

                    if (constructWholeMethodLatch != null) {

                        if (constructWholeMethodLatch.getCount() > 0) {

                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                }

                synchronized(newAbbrevWholeMethodLatchGuard)
                {

                    if (newAbbrevWholeMethodLatch != null)
                    {

                        if (newAbbrevWholeMethodLatch.getCount() > 0)
                        {

                            try
                            {

                                newAbbrevWholeMethodLatch.await();

                            }
                            catch (InterruptedException e)
                            {

                                e.printStackTrace();

                            }

                        }

                    }

                    newAbbrevWholeMethodLatch = new CountDownLatch(1);

                }

                final String wordToAdd = abbrevToAdd;

                if (fIsAbbrevOverriding == true) {

                    remOverRefusalsNumberListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized(newAbbrevListenersTimeoutGuard)
                                    {
                                        remOverRefusalsNumberListenerTimeoutThread.turnedOff = true;
                                    }

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                remOverRefusalsNum = (String) dataSnapshot.getValue();

                                            } else {

                                                remOverRefusalsNum = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefusalsNum = "efha7^K#cjD$S*6";

                                        }

                                        boolean timeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }

                                        if (timeoutFlag == false && remOverRefusalsNum.equals("efha7^K#cjD$S*6") == false) {

                                            // Reset the results of earlier reads

                                            remOverRefCountAbbIndex = null;
                                            remOverRefCountLastAbbrev = null;
                                            remOverRefCountLastIndex = null;
                                            remOverRefTotAbbIndex = null;
                                            remOverRefTotLastIndex = null;
                                            remOverRefTotLastAbbrev = null;

                                            remOverRefCountListenerLatch = new CountDownLatch(1);
                                            remOverRefCountLastListenerLatch = new CountDownLatch(1);
                                            remOverRefTotListenerLatch = new CountDownLatch(1);
                                            remOverRefTotLastListenerLatch = new CountDownLatch(1);

                                            remOverRefCountListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefCountListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsCounter").child(remOverRefusalsNum).orderByValue().equalTo(remOverAbbrevName).
                                                    addListenerForSingleValueEvent(remOverRefCountListener);

                                            remOverRefCountListenerTimeoutThread.start();

                                            remOverRefCountLastListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefCountLastListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsCounter").child(remOverRefusalsNum).orderByKey().limitToLast(1).
                                                    addListenerForSingleValueEvent(remOverRefCountLastListener);

                                            remOverRefCountLastListenerTimeoutThread.start();


                                            remOverRefTotListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefTotListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsTotalCount").orderByValue().equalTo(remOverRefusalsNum).
                                                    addListenerForSingleValueEvent(remOverRefTotListener);

                                            remOverRefTotListenerTimeoutThread.start();

                                            remOverRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefTotLastListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().
                                                    child(languageShortcut).child("RefusalsTotalCount").orderByKey().limitToLast(1).
                                                    addListenerForSingleValueEvent(remOverRefTotLastListener);

                                            remOverRefTotLastListenerTimeoutThread.start();

                                        }

                                    }

                                    if (remOverRefusalsNumberListenerLatch.getCount() > 0) {
                                        remOverRefusalsNumberListenerLatch.countDown();
                                    }

                                }

                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefusalsNum = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefusalsNumberListenerLatch.getCount() > 0) {
                                        remOverRefusalsNumberListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefCountListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                // The value comes as a map, as a list
                                                // (for few numeric keys) or as a single value
                                                int valueType = -1;

                                                HashMap<String,String> valueRefCountMap = null;

                                                try {
                                                    valueRefCountMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefCountArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }


                                                switch (valueType) {
                                                    case 0:

                                                            if (valueRefCountMap != null) {
                                                                if (valueRefCountMap.isEmpty() == false) {
                                                                    for (Map.Entry<String, String> valuePair : valueRefCountMap.entrySet()) {
                                                                        remOverRefCountAbbIndex = valuePair.getKey();
                                                                    }
                                                                } else {
                                                                    remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                                }
                                                            } else {
                                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                            }

                                                        break;
                                                    case 1:

                                                            List<String> list = (List<String>) dataSnapshot.getValue();

                                                            if (list != null) {
                                                                if (list.size() == 1) {
                                                                    remOverRefCountAbbIndex = "0";
                                                                } else if (list.size() == 2) {
                                                                    remOverRefCountAbbIndex = "1";
                                                                }
                                                            } else {
                                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";
                                                            }

                                                        break;
                                                    default:

                                                            remOverRefCountAbbIndex = dataSnapshot.getKey();

                                                        break;
                                                }

                                            } else {

                                                remOverRefCountAbbIndex = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefCountAbbIndex = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefCountListenerLatch.getCount() > 0) {
                                        remOverRefCountListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefCountAbbIndex = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefCountListenerLatch.getCount() > 0) {
                                        remOverRefCountListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefCountLastListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String,String> valueRefCountLastMap = null;

                                                try {
                                                    valueRefCountLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefCountLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }

                                                switch (valueType) {
                                                    case 0:

                                                        if (valueRefCountLastMap != null) {
                                                            if (valueRefCountLastMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueRefCountLastMap.entrySet()) {
                                                                    remOverRefCountLastIndex = valuePair.getKey();
                                                                    remOverRefCountLastAbbrev = valuePair.getValue();
                                                                }
                                                            } else {
                                                                remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                                remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverRefCountLastIndex = "0";
                                                                remOverRefCountLastAbbrev = list.get(0);
                                                            } else if (list.size() == 2) {
                                                                remOverRefCountLastIndex = "1";
                                                                remOverRefCountLastAbbrev = list.get(1);
                                                            }
                                                        } else {
                                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverRefCountLastIndex = dataSnapshot.getKey();
                                                            remOverRefCountLastAbbrev = (String) dataSnapshot.getValue();

                                                        break;
                                                }

                                            } else {

                                                remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                                remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefCountLastIndex = "efha7^K#cjD$S*6";
                                            remOverRefCountLastAbbrev = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefCountLastListenerLatch.getCount() > 0) {
                                        remOverRefCountLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefCountLastIndex = "qr$we8&83#7@8";
                                        remOverRefCountLastAbbrev = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefCountLastListenerLatch.getCount() > 0) {
                                        remOverRefCountLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefTotListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String,String> valueRefTotCountZeroMap = null;

                                                try {
                                                    valueRefTotCountZeroMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefTotCountZeroArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }

                                                switch (valueType) {
                                                    case 0:

                                                        if (valueRefTotCountZeroMap != null) {
                                                            if (valueRefTotCountZeroMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueRefTotCountZeroMap.entrySet()) {
                                                                    remOverRefTotAbbIndex = valuePair.getKey();
                                                                }
                                                            } else {
                                                                remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverRefTotAbbIndex = "0";
                                                            } else if (list.size() == 2) {
                                                                remOverRefTotAbbIndex = "1";
                                                            }
                                                        } else {
                                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverRefTotAbbIndex = dataSnapshot.getKey();

                                                        break;
                                                }

                                            } else {

                                                remOverRefTotAbbIndex = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefTotAbbIndex = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefTotListenerLatch.getCount() > 0) {
                                        remOverRefTotListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefTotAbbIndex = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefTotListenerLatch.getCount() > 0) {
                                        remOverRefTotListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverRefTotLastListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String,String> valueRefTotLastMap = null;

                                                try {
                                                    valueRefTotLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueRefTotLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }

                                                switch (valueType) {
                                                    case 0:

                                                        if (valueRefTotLastMap != null) {
                                                            if (valueRefTotLastMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueRefTotLastMap.entrySet()) {
                                                                    remOverRefTotLastIndex = valuePair.getKey();
                                                                    remOverRefTotLastAbbrev = valuePair.getValue();
                                                                }
                                                            } else {
                                                                remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                                remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverRefTotLastIndex = "0";
                                                                remOverRefTotLastAbbrev = list.get(0);
                                                            } else if (list.size() == 2) {
                                                                remOverRefTotLastIndex = "1";
                                                                remOverRefTotLastAbbrev = list.get(1);
                                                            }
                                                        } else {
                                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverRefTotLastIndex = dataSnapshot.getKey();
                                                            remOverRefTotLastAbbrev = (String) dataSnapshot.getValue();

                                                        break;
                                                }

                                            } else {

                                                remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                                remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverRefTotLastIndex = "efha7^K#cjD$S*6";
                                            remOverRefTotLastAbbrev = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverRefTotLastListenerLatch.getCount() > 0) {
                                        remOverRefTotLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverRefTotLastIndex = "qr$we8&83#7@8";
                                        remOverRefTotLastAbbrev = "qr$we8&83#7@8";

                                    }

                                    if (remOverRefTotLastListenerLatch.getCount() > 0) {
                                        remOverRefTotLastListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverAbbrevKeyNodeListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized(newAbbrevListenersTimeoutGuard)
                                    {
                                        remOverAbbrevKeyNodeListenerTimeoutThread.turnedOff = true;
                                    }

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                int valueType = -1;

                                                HashMap<String, String> valueAbbrevKeyNodeMap = null;

                                                try {
                                                    valueAbbrevKeyNodeMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                    valueType = 0;
                                                } catch (ClassCastException e) {

                                                    try {
                                                        ArrayList<String> valueAbbrevKeyNodeArray = (ArrayList<String>) dataSnapshot.getValue();
                                                        valueType = 1;
                                                    } catch (ClassCastException x) {
                                                        valueType = -1;
                                                    }

                                                }


                                                switch (valueType) {
                                                    case 0:

                                                        if (valueAbbrevKeyNodeMap != null) {
                                                            if (valueAbbrevKeyNodeMap.isEmpty() == false) {
                                                                for (Map.Entry<String, String> valuePair : valueAbbrevKeyNodeMap.entrySet()) {
                                                                    remOverAbbrevNodeKey = valuePair.getKey();
                                                                }
                                                            } else {
                                                                remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                            }
                                                        } else {
                                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    case 1:

                                                        List<String> list = (List<String>) dataSnapshot.getValue();

                                                        if (list != null) {
                                                            if (list.size() == 1) {
                                                                remOverAbbrevNodeKey = "0";
                                                            } else if (list.size() == 2) {
                                                                remOverAbbrevNodeKey = "1";
                                                            }
                                                        } else {
                                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                        }

                                                        break;
                                                    default:

                                                            remOverAbbrevNodeKey = dataSnapshot.getKey();

                                                        break;
                                                }

                                            } else {

                                                remOverAbbrevNodeKey = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverAbbrevNodeKey = "efha7^K#cjD$S*6";

                                        }

                                        boolean oldTimeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            oldTimeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }


                                        if (oldTimeoutFlag == false) {

                                            if (remOverIsRemovedAbbrevNewStyle == true && remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6") == false) {

                                                remOverAnswerAuthorListenerLatch = new CountDownLatch(1);

                                                remOverAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAnswerAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).
                                                        child("Abbrevs").child(remOverAbbrevNodeKey).child("AnswerAuthor").
                                                        addListenerForSingleValueEvent(remOverAnswerAuthorListener);

                                                remOverAnswerAuthorListenerTimeoutThread.start();

                                            }

                                        }

                                    }

                                    if (remOverAbbrevKeyNodeListenerLatch.getCount() > 0) {
                                        remOverAbbrevKeyNodeListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverAbbrevNodeKey = "qr$we8&83#7@8";

                                    }

                                    if (remOverAbbrevKeyNodeListenerLatch.getCount() > 0) {
                                        remOverAbbrevKeyNodeListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverAbbrevNameListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized(newAbbrevListenersTimeoutGuard)
                                    {
                                        remOverAbbrevNameListenerTimeoutThread.turnedOff = true;
                                    }

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                remOverAbbrevName = (String) dataSnapshot.getValue();

                                            } else {

                                                remOverAbbrevName = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverAbbrevName = "efha7^K#cjD$S*6";

                                        }

                                        boolean timeoutFlag;
                                        synchronized (newAbbrevListenersTimeoutGuard) {
                                            timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                        }

                                        if (timeoutFlag == false && remOverAbbrevName.equals("efha7^K#cjD$S*6") == false) {

                                            remOverContainsSignsLatch = new CountDownLatch(1);

                                            containsSigns(remOverAbbrevName, new ContainsSignsCallback()
                                            {
                                                @Override
                                                public void onComplete(boolean containsSigns)
                                                {
                                                    remOverIsRemovedAbbrevNewStyle = containsSigns;
                                                    remOverContainsSignsLatch.countDown();
                                                }
                                            });

                                            try
                                            {
                                                remOverContainsSignsLatch.await();
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }

                                            if (remOverIsRemovedAbbrevNewStyle == true) {

                                                remOverAbbrevNodeKey = null;

                                                remOverAbbrevKeyNodeListenerLatch = new CountDownLatch(1);

                                                remOverAbbrevKeyNodeListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAbbrevKeyNodeListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().
                                                        child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(remOverAbbrevName).
                                                        addListenerForSingleValueEvent(remOverAbbrevKeyNodeListener);

                                                remOverAbbrevKeyNodeListenerTimeoutThread.start();

                                            } else {

                                                remOverAbbrevNodeKey = null;

                                                remOverAbbrevKeyNodeListenerLatch = new CountDownLatch(1);

                                                remOverAbbrevKeyNodeListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAbbrevKeyNodeListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().
                                                        child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(remOverAbbrevName).
                                                        addListenerForSingleValueEvent(remOverAbbrevKeyNodeListener);

                                                remOverAbbrevKeyNodeListenerTimeoutThread.start();


                                                remOverAnswerAuthor = null;

                                                remOverAnswerAuthorListenerLatch = new CountDownLatch(1);

                                                remOverAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAnswerAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(remOverAbbrevName).
                                                        child("AnswerAuthor").addListenerForSingleValueEvent(remOverAnswerAuthorListener);

                                                remOverAnswerAuthorListenerTimeoutThread.start();

                                                remOverRefusalsNum = null;

                                                remOverRefusalsNumberListenerLatch = new CountDownLatch(1);

                                                remOverRefusalsNumberListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverRefusalsNumberListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(remOverAbbrevName).
                                                        child("RefusalsCount").addListenerForSingleValueEvent(remOverRefusalsNumberListener);

                                                remOverRefusalsNumberListenerTimeoutThread.start();

                                            }

                                        }

                                    }

                                    if (remOverAbbrevNameListenerLatch.getCount() > 0) {
                                        remOverAbbrevNameListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverAbbrevName = "qr$we8&83#7@8";

                                    }

                                    if (remOverAbbrevNameListenerLatch.getCount() > 0) {
                                        remOverAbbrevNameListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };


                    remOverAnswerAuthorListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(final DataSnapshot dataSnapshot) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        if (dataSnapshot != null) {

                                            if (dataSnapshot.exists() == true) {

                                                remOverAnswerAuthor = (String) dataSnapshot.getValue();

                                            } else {

                                                remOverAnswerAuthor = "efha7^K#cjD$S*6";

                                            }

                                        } else {

                                            remOverAnswerAuthor = "efha7^K#cjD$S*6";

                                        }

                                    }

                                    if (remOverAnswerAuthorListenerLatch.getCount() > 0) {
                                        remOverAnswerAuthorListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (newAbbrevListenersGuard) {

                                        remOverAnswerAuthor = "qr$we8&83#7@8";

                                    }

                                    if (remOverAnswerAuthorListenerLatch.getCount() > 0) {
                                        remOverAnswerAuthorListenerLatch.countDown();
                                    }

                                }
                            }).start();

                        }
                    };

                }


                newAbbrevCreditsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            newAbbrevCreditsNum = (String) dataSnapshot.getValue();

                                        } else {

                                            newAbbrevCreditsNum = "0";

                                        }

                                    } else {

                                        newAbbrevCreditsNum = "0";

                                    }

                                }

                                if (newAbbrevCreditsListenerLatch.getCount() > 0) {
                                    newAbbrevCreditsListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevCreditsNum = "qr$we8&83#7@8";

                                            if (newAbbrevCreditsListenerLatch.getCount() > 0) {
                                                newAbbrevCreditsListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevOldPresenceListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized(newAbbrevListenersGuard)
                                {

                                    if (dataSnapshot != null)
                                    {

                                        if (dataSnapshot.exists() == true)
                                        {

                                            newAbbrevPresence = 1;

                                        }
                                        else
                                        {

                                            newAbbrevPresence = 0;
                                        }

                                    }
                                    else
                                    {

                                        newAbbrevPresence = 0;

                                    }


                                }

                                if (newAbbrevPresenceLatch.getCount() > 0)
                                {
                                    newAbbrevPresenceLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized(newAbbrevListenersGuard) {
                                            newAbbrevPresence = -1;

                                            if (newAbbrevPresenceLatch.getCount() > 0) {
                                                newAbbrevPresenceLatch.countDown();
                                            }
                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            newAbbrevPresence = 1;

                                        } else {

                                            newAbbrevPresence = 0;
                                        }

                                    } else {

                                            newAbbrevPresence = 0;

                                    }

                                }

                                if (newAbbrevAbbrevKeyMapListenerLatch.getCount() > 0) {
                                    newAbbrevAbbrevKeyMapListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {
                                            newAbbrevPresence = -1;

                                            if (newAbbrevAbbrevKeyMapListenerLatch.getCount() > 0) {
                                                newAbbrevAbbrevKeyMapListenerLatch.countDown();
                                            }
                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevRefCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            int valueType = -1;

                                            HashMap<String,String> valueRefCountLastMap = null;

                                            try {
                                                valueRefCountLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                valueType = 0;
                                            } catch (ClassCastException e) {

                                                try {
                                                    ArrayList<String> valueRefCountLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                    valueType = 1;
                                                } catch (ClassCastException x) {
                                                    valueType = -1;
                                                }

                                            }


                                            switch (valueType) {
                                                case 0:

                                                    if (valueRefCountLastMap != null) {
                                                        if (valueRefCountLastMap.isEmpty() == false) {
                                                            for (Map.Entry<String, String> valuePair : valueRefCountLastMap.entrySet()) {
                                                                newAbbrevRefCountLastKey = valuePair.getKey();
                                                            }
                                                        } else {
                                                            newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                case 1:

                                                    List<String> list = (List<String>) dataSnapshot.getValue();

                                                    if (list != null) {
                                                        if (list.size() == 1) {
                                                            newAbbrevRefCountLastKey = "0";
                                                        } else if (list.size() == 2) {
                                                            newAbbrevRefCountLastKey = "1";
                                                        }
                                                    } else {
                                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                default:

                                                        newAbbrevRefCountLastKey = dataSnapshot.getKey();

                                                    break;
                                            }

                                        } else {

                                            newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";

                                        }

                                    } else {

                                        newAbbrevRefCountLastKey = "efha7^K#cjD$S*6";

                                    }

                                }

                                if (newAbbrevRefCountListenerLatch.getCount() > 0) {
                                    newAbbrevRefCountListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevRefCountLastKey = "qr$we8&83#7@8";

                                            if (newAbbrevRefCountListenerLatch.getCount() > 0) {
                                                newAbbrevRefCountListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevRefTotListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            int valueType = -1;

                                            HashMap<String,String> valueRefTotCountZeroMap = null;

                                            try {
                                                valueRefTotCountZeroMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                valueType = 0;
                                            } catch (ClassCastException e) {

                                                try {
                                                    ArrayList<String> valueRefTotCountZeroArray = (ArrayList<String>) dataSnapshot.getValue();
                                                    valueType = 1;
                                                } catch (ClassCastException x) {
                                                    valueType = -1;
                                                }

                                            }

                                            switch (valueType) {
                                                case 0:

                                                    if (valueRefTotCountZeroMap != null) {
                                                        if (valueRefTotCountZeroMap.isEmpty() == false) {
                                                            for (Map.Entry<String, String> valuePair : valueRefTotCountZeroMap.entrySet()) {
                                                                newAbbrevRefTotCountZeroKey = valuePair.getKey();
                                                            }
                                                        } else {
                                                            newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                case 1:

                                                    List<String> list = (List<String>) dataSnapshot.getValue();

                                                    if (list != null) {
                                                        if (list.size() == 1) {
                                                            newAbbrevRefTotCountZeroKey = "0";
                                                        } else if (list.size() == 2) {
                                                            newAbbrevRefTotCountZeroKey = "1";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                default:

                                                        newAbbrevRefTotCountZeroKey = dataSnapshot.getKey();

                                                    break;
                                            }

                                        } else {

                                            newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";

                                        }

                                    } else {

                                        newAbbrevRefTotCountZeroKey = "efha7^K#cjD$S*6";

                                    }

                                }

                                if (newAbbrevRefTotListenerLatch.getCount() > 0) {
                                    newAbbrevRefTotListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevRefTotCountZeroKey = "qr$we8&83#7@8";

                                            if (newAbbrevRefTotListenerLatch.getCount() > 0) {
                                                newAbbrevRefTotListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevRefTotLastListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                synchronized (newAbbrevListenersGuard) {

                                    if (dataSnapshot != null) {

                                        if (dataSnapshot.exists() == true) {

                                            int valueType = -1;

                                            HashMap<String,String> valueRefTotCountLastMap = null;

                                            try {
                                                valueRefTotCountLastMap = (HashMap<String, String>) dataSnapshot.getValue();
                                                valueType = 0;
                                            } catch (ClassCastException e) {

                                                try {
                                                    ArrayList<String> valueRefTotCountLastArray = (ArrayList<String>) dataSnapshot.getValue();
                                                    valueType = 1;
                                                } catch (ClassCastException x) {
                                                    valueType = -1;
                                                }

                                            }

                                            switch (valueType) {
                                                case 0:

                                                    if (valueRefTotCountLastMap != null) {
                                                        if (valueRefTotCountLastMap.isEmpty() == false) {
                                                            for (Map.Entry<String, String> valuePair : valueRefTotCountLastMap.entrySet()) {
                                                                newAbbrevRefTotCountLastKey = valuePair.getKey();
                                                            }
                                                        } else {
                                                            newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                case 1:

                                                    List<String> list = (List<String>) dataSnapshot.getValue();

                                                    if (list != null) {
                                                        if (list.size() == 1) {
                                                            newAbbrevRefTotCountLastKey = "0";
                                                        } else if (list.size() == 2) {
                                                            newAbbrevRefTotCountLastKey = "1";
                                                        }
                                                    } else {
                                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";
                                                    }

                                                    break;
                                                default:

                                                        newAbbrevRefTotCountLastKey = dataSnapshot.getKey();

                                                    break;
                                            }

                                        } else {

                                            newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";

                                        }

                                    } else {

                                        newAbbrevRefTotCountLastKey = "efha7^K#cjD$S*6";

                                    }

                                }

                                if (newAbbrevRefTotLastListenerLatch.getCount() > 0) {
                                    newAbbrevRefTotLastListenerLatch.countDown();
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                        new Thread(
                                new Runnable() {

                                    @Override
                                    public void run() {

                                        synchronized (newAbbrevListenersGuard) {

                                            newAbbrevRefTotCountLastKey = "qr$we8&83#7@8";

                                            if (newAbbrevRefTotLastListenerLatch.getCount() > 0) {
                                                newAbbrevRefTotLastListenerLatch.countDown();
                                            }

                                        }

                                    }

                                }
                        ).start();

                    }
                };


                newAbbrevContainsSignsLatch = new CountDownLatch(1);

                containsSigns(wordToAdd, new ContainsSignsCallback()
                {
                    @Override
                    public void onComplete(boolean containsSigns)
                    {
                        newAbbrevIsAddedAbbrevNewStyle = containsSigns;

                        newAbbrevContainsSignsLatch.countDown();
                    }
                });

                synchronized(newAbbrevListenersTimeoutGuard)
                {
                    newAbbrevListenersTimeout = new ListenerTimeoutFlag();
                }

                try
                {
                    newAbbrevContainsSignsLatch.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                newAbbrevBusyFlagTransactionResult = -1;

                boolean timeoutFlag;

                synchronized(newAbbrevListenersTimeoutGuard)
                {
                    timeoutFlag = newAbbrevListenersTimeout.getFlag();
                }

                if (timeoutFlag == false)
                {

                    setBusyFlag(new BusyFlagSetCallback()
                    {
                        @Override
                        public void busyFlagSetSuccess()
                        {

                            new AsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... voids)
                                {

                                    switch (0)
                                    {

                                        case 0:
                                        {

                                            synchronized (newAbbrevListenersGuard)
                                            {
                                                newAbbrevPresence= -1;

                                                if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                {
                                                    newAbbrevAbbrevKeyMapListenerLatch = new CountDownLatch(1);

                                                    newAbbrevAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevAbbrevKeyMapListenerLatch);

                                                    FirebaseDatabase.getInstance().getReference().
                                                            child(languageShortcut).
                                                            child("AbbrevKeyMap").
                                                            orderByValue().
                                                            equalTo(abbrevToAdd).
                                                            addListenerForSingleValueEvent(newAbbrevAbbrevKeyMapListener);

                                                    newAbbrevAbbrevKeyMapListenerTimeoutThread.start();
                                                }
                                                else
                                                {
                                                    newAbbrevPresenceLatch = new CountDownLatch(1);

                                                    newAbbrevOldPresenceListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevPresenceLatch);

                                                    FirebaseDatabase.getInstance().getReference().
                                                            child(languageShortcut).
                                                            child("Abbrevs").
                                                            child(abbrevToAdd).
                                                            child("QueryAuthor").
                                                            addListenerForSingleValueEvent(newAbbrevOldPresenceListener);

                                                    newAbbrevOldPresenceListenerTimeoutThread.start();
                                                }

                                            }

                                            if (newAbbrevIsAddedAbbrevNewStyle == true)
                                            {
                                                try
                                                {

                                                    newAbbrevAbbrevKeyMapListenerLatch.await();

                                                }
                                                catch (InterruptedException e)
                                                {

                                                    e.printStackTrace();

                                                }
                                            }
                                            else
                                            {

                                                try
                                                {

                                                    newAbbrevPresenceLatch.await();

                                                }
                                                catch (InterruptedException e)
                                                {

                                                    e.printStackTrace();

                                                }
                                            }

                                            boolean timeoutFlag;

                                            synchronized(newAbbrevListenersTimeoutGuard)
                                            {
                                                timeoutFlag = newAbbrevListenersTimeout.getFlag();
                                            }

                                            if (timeoutFlag == false)
                                            {
                                                synchronized (newAbbrevListenersGuard)
                                                {

                                                    if (newAbbrevPresence == 0)
                                                    {

                                                        if (fIsAbbrevOverriding == true)
                                                        {

                                                            remOverAbbrevNameListenerLatch = new CountDownLatch(1);

                                                            remOverAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, remOverAbbrevNameListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(UserID).child("AbbrevName").
                                                                    addListenerForSingleValueEvent(remOverAbbrevNameListener);

                                                            remOverAbbrevNameListenerTimeoutThread.start();

                                                        }

                                                        if (newAbbrevIsAddedAbbrevNewStyle == false)
                                                        {

                                                            newAbbrevRefCountLastKey = null;

                                                            newAbbrevRefCountListenerLatch = new CountDownLatch(1);

                                                            newAbbrevRefCountListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevRefCountListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().
                                                                    child(languageShortcut).
                                                                    child("RefusalsCounter").
                                                                    child("0").
                                                                    orderByKey().limitToLast(1).
                                                                    addListenerForSingleValueEvent(newAbbrevRefCountListener);

                                                            newAbbrevRefCountListenerTimeoutThread.start();


                                                            newAbbrevRefTotCountZeroKey = null;

                                                            newAbbrevRefTotListenerLatch = new CountDownLatch(1);

                                                            newAbbrevRefTotListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevRefTotListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().
                                                                    child(languageShortcut).
                                                                    child("RefusalsTotalCount").
                                                                    orderByValue().equalTo("0").
                                                                    addListenerForSingleValueEvent(newAbbrevRefTotListener);

                                                            newAbbrevRefTotListenerTimeoutThread.start();


                                                            newAbbrevRefTotCountLastKey = null;

                                                            newAbbrevRefTotLastListenerLatch = new CountDownLatch(1);

                                                            newAbbrevRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevRefTotLastListenerLatch);

                                                            FirebaseDatabase.getInstance().getReference().
                                                                    child(languageShortcut).
                                                                    child("RefusalsTotalCount").
                                                                    orderByKey().limitToLast(1).
                                                                    addListenerForSingleValueEvent(newAbbrevRefTotLastListener);

                                                            newAbbrevRefTotLastListenerTimeoutThread.start();
                                                        }

                                                        newAbbrevCreditsNum = null;

                                                        newAbbrevCreditsListenerLatch = new CountDownLatch(1);

                                                        newAbbrevCreditsListenerTimeoutThread = new ListenerTimeoutThread(newAbbrevListenersTimeout, newAbbrevListenersTimeoutGuard, newAbbrevCreditsListenerLatch);

                                                        FirebaseDatabase.getInstance().getReference().
                                                                child(languageShortcut).
                                                                child("Users").
                                                                child(UserID).
                                                                child("Credits").
                                                                addListenerForSingleValueEvent(newAbbrevCreditsListener);

                                                        newAbbrevCreditsListenerTimeoutThread.start();

                                                    }

                                                }

                                                if (newAbbrevPresence == 0)
                                                {
                                                    if (fIsAbbrevOverriding == true)
                                                    {

                                                        // The latch list is read again on each pass,
                                                        // the listeners may replace the latches meanwhile.

                                                        List<CountDownLatch> remOverListenersLatchList = Arrays.asList(
                                                                remOverAbbrevNameListenerLatch,
                                                                remOverAbbrevKeyNodeListenerLatch,
                                                                remOverAnswerAuthorListenerLatch,
                                                                remOverRefusalsNumberListenerLatch,
                                                                remOverRefCountListenerLatch,
                                                                remOverRefCountLastListenerLatch,
                                                                remOverRefTotListenerLatch,
                                                                remOverRefTotLastListenerLatch
                                                        );

                                                        for (int i = 0; i < remOverListenersLatchList.size(); i++)
                                                        {

                                                            remOverListenersLatchList = Arrays.asList(
                                                                    remOverAbbrevNameListenerLatch,
                                                                    remOverAbbrevKeyNodeListenerLatch,
                                                                    remOverAnswerAuthorListenerLatch,
                                                                    remOverRefusalsNumberListenerLatch,
                                                                    remOverRefCountListenerLatch,
                                                                    remOverRefCountLastListenerLatch,
                                                                    remOverRefTotListenerLatch,
                                                                    remOverRefTotLastListenerLatch
                                                            );

                                                            if (remOverListenersLatchList.get(i) != null)
                                                            {
                                                                try
                                                                {
                                                                    remOverListenersLatchList.get(i).await();
                                                                }
                                                                catch (InterruptedException e)
                                                                {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                        }

                                                    }

                                                    List<CountDownLatch> newAbbrevListenersLatchList = Arrays.asList(
                                                            newAbbrevPresenceLatch,
                                                            newAbbrevAbbrevKeyMapListenerLatch,
                                                            newAbbrevRefCountListenerLatch,
                                                            newAbbrevRefTotListenerLatch,
                                                            newAbbrevRefTotLastListenerLatch,
                                                            newAbbrevCreditsListenerLatch
                                                    );

                                                    for (int i = 0; i < newAbbrevListenersLatchList.size(); i++)
                                                    {
                                                        newAbbrevListenersLatchList = Arrays.asList(
                                                                newAbbrevPresenceLatch,
                                                                newAbbrevAbbrevKeyMapListenerLatch,
                                                                newAbbrevRefCountListenerLatch,
                                                                newAbbrevRefTotListenerLatch,
                                                                newAbbrevRefTotLastListenerLatch,
                                                                newAbbrevCreditsListenerLatch
                                                        );

                                                        if (newAbbrevListenersLatchList.get(i) != null)
                                                        {
                                                            try
                                                            {
                                                                newAbbrevListenersLatchList.get(i).await();
                                                            }
                                                            catch (InterruptedException e)
                                                            {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                    }

                                                    boolean oldTimeoutFlag;

                                                    synchronized(newAbbrevListenersTimeoutGuard)
                                                    {
                                                        oldTimeoutFlag = newAbbrevListenersTimeout.getFlag();
                                                    }

                                                    if (oldTimeoutFlag == false)
                                                    {

                                                        // true when any of the read values is missing or failed
                                                        boolean local_merge = false;

                                                        List<String> nullErrorList;
                                                        List<String> noDataList;

                                                        remOverAbbrevSynchro = false;

                                                        if (fIsAbbrevOverriding == true) {

                                                            if (remOverAbbrevName == null) {

                                                                local_merge = true;

                                                            } else if (remOverAbbrevName.equals("efha7^K#cjD$S*6") == true) {

                                                                remOverAbbrevSynchro = true;

                                                            } else {

                                                                if (remOverIsRemovedAbbrevNewStyle == true) {

                                                                    nullErrorList = Arrays.asList(
                                                                            remOverAbbrevName,
                                                                            remOverAnswerAuthor,
                                                                            remOverAbbrevNodeKey);

                                                                    for (int j = 0; j < nullErrorList.size(); j++) {

                                                                        if (nullErrorList.get(j) == null) {

                                                                            local_merge = true;

                                                                            break;

                                                                        } else if (nullErrorList.get(j).equals("qr$we8&83#7@8") == true) {

                                                                            local_merge = true;

                                                                            break;

                                                                        }

                                                                    }

                                                                    noDataList = Arrays.asList(
                                                                            remOverAbbrevName,
                                                                            remOverAbbrevNodeKey);

                                                                    for (int j = 0; j < noDataList.size(); j++) {

                                                                        if (noDataList.get(j) == null)
                                                                        {

                                                                            local_merge = true;

                                                                            break;

                                                                        }
                                                                        else if (noDataList.get(j).equals("efha7^K#cjD$S*6") == true)
                                                                        {

                                                                            local_merge = true;

                                                                            break;

                                                                        }

                                                                    }

                                                                } else {

                                                                    if (remOverAnswerAuthor == null) {

                                                                        local_merge = true;

                                                                    } else {

                                                                        if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == true) {

                                                                            nullErrorList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverRefusalsNum,
                                                                                    remOverRefCountAbbIndex,
                                                                                    remOverRefCountLastAbbrev,
                                                                                    remOverRefCountLastIndex,
                                                                                    remOverRefTotAbbIndex,
                                                                                    remOverRefTotLastAbbrev,
                                                                                    remOverRefTotLastIndex,
                                                                                    remOverAbbrevNodeKey);

                                                                        } else {

                                                                            nullErrorList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverAnswerAuthor,
                                                                                    remOverAbbrevNodeKey);

                                                                        }

                                                                        for (int j = 0; j < nullErrorList.size(); j++)
                                                                        {

                                                                            if (nullErrorList.get(j) == null) {

                                                                                local_merge = true;

                                                                                break;

                                                                            } else if (nullErrorList.get(j).equals("qr$we8&83#7@8") == true) {

                                                                                local_merge = true;

                                                                                break;

                                                                            }

                                                                        }

                                                                        if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == true) {

                                                                            noDataList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverRefusalsNum,
                                                                                    remOverRefCountAbbIndex,
                                                                                    remOverRefCountLastAbbrev,
                                                                                    remOverRefCountLastIndex,
                                                                                    remOverRefTotAbbIndex,
                                                                                    remOverRefTotLastAbbrev,
                                                                                    remOverRefTotLastIndex);

                                                                        } else {

                                                                            noDataList = Arrays.asList(
                                                                                    remOverAbbrevName,
                                                                                    remOverAnswerAuthor);

                                                                        }

                                                                        for (int j = 0; j < noDataList.size(); j++)
                                                                        {

                                                                            if (noDataList.get(j) == null) {

                                                                                local_merge = true;

                                                                                break;

                                                                            } else if (noDataList.get(j).equals("efha7^K#cjD$S*6") == true)
                                                                            {

                                                                                local_merge = true;

                                                                                break;

                                                                            }

                                                                        }

                                                                    }

                                                                }

                                                            }

                                                        }

                                                        if (local_merge == false) {

                                                            if (fIsAbbrevOverriding == true)
                                                            {

                                                                if (remOverAbbrevName != null)
                                                                {

                                                                    if (remOverAbbrevName.equals("efha7^K#cjD$S*6") == true)
                                                                    {
                                                                        remOverAbbrevSynchro = true;
                                                                    }

                                                                }

                                                            }

                                                            boolean emptyMap = false;

                                                            newAbbrevAddMap = new HashMap<String, Object>();

                                                            synchronized (newAbbrevListenersGuard)
                                                            {

                                                                if (fIsAbbrevOverriding == true)
                                                                {

                                                                    if (remOverAbbrevSynchro == false)
                                                                    {

                                                                        if (remOverIsRemovedAbbrevNewStyle == true)
                                                                        {

                                                                            if (remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6") == false)
                                                                            {

                                                                                newAbbrevAddMap.put("Abbrevs/" + remOverAbbrevNodeKey, null);

                                                                                if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == false)
                                                                                {
                                                                                    newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevNodeKey, null);
                                                                                }

                                                                            }
                                                                            else
                                                                            {
                                                                                newAbbrevAddMap.put("Abbrevs/" + remOverAbbrevNodeKey, null);

                                                                                if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == false)
                                                                                {
                                                                                    newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevNodeKey, null);
                                                                                }

                                                                            }

                                                                        }
                                                                        else
                                                                        {

                                                                            newAbbrevAddMap.put("Abbrevs/" + remOverAbbrevName, null);
                                                                            newAbbrevAddMap.put("Answers/" + remOverAbbrevName, null);

                                                                            if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == false)
                                                                            {
                                                                                newAbbrevAddMap.put("Users/" + remOverAnswerAuthor + "/AnswerName/" + remOverAbbrevName, null);
                                                                            }

                                                                        }

                                                                        if (remOverAbbrevNodeKey.equals("efha7^K#cjD$S*6") == false)
                                                                        {
                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/" + remOverAbbrevNodeKey, null);
                                                                            newAbbrevAddMap.put("AnswersTimestamps/" + remOverAbbrevNodeKey, null);
                                                                            newAbbrevAddMap.put("AbbrevKeyMap/" + remOverAbbrevNodeKey, null);
                                                                        }

                                                                        if (remOverIsRemovedAbbrevNewStyle == false)
                                                                        {

                                                                            // Refusal counters are kept only for unanswered old-style abbrevs

                                                                            if (remOverAnswerAuthor.equals("efha7^K#cjD$S*6") == true)
                                                                            {

                                                                                if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                                                {

                                                                                    if (Integer.valueOf(remOverRefCountAbbIndex).intValue() < Integer.valueOf(remOverRefCountLastIndex).intValue())
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountLastIndex, null);

                                                                                    }
                                                                                    else if (remOverRefCountAbbIndex.equals("0") == true)
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, null);

                                                                                        if (Integer.valueOf(remOverRefTotAbbIndex).intValue() < Integer.valueOf(remOverRefTotLastIndex).intValue())
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);
                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);
                                                                                        }
                                                                                        else
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, null);

                                                                                        }

                                                                                    }
                                                                                    else
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, null);

                                                                                    }

                                                                                }
                                                                                else
                                                                                {

                                                                                    if (remOverRefusalsNum.equals("0") == true)
                                                                                    {

                                                                                        if (Integer.valueOf(remOverRefCountAbbIndex).intValue() < Integer.valueOf(remOverRefCountLastIndex).intValue())
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);

                                                                                        }
                                                                                        else if (remOverRefCountAbbIndex.equals(remOverRefCountLastIndex) == true)
                                                                                        {
                                                                                        }


                                                                                    }
                                                                                    else if (remOverRefCountLastIndex.equals("0") == true)
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum, null);

                                                                                        if (remOverRefTotLastIndex.equals("0") == false)
                                                                                        {

                                                                                            if (remOverRefTotAbbIndex.equals(remOverRefTotLastIndex) == true)
                                                                                            {

                                                                                                if (newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6") == true)
                                                                                                {

                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);

                                                                                                }

                                                                                            }
                                                                                            else
                                                                                            {

                                                                                                if (newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6") == false)
                                                                                                {

                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);
                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotLastIndex, null);

                                                                                                }
                                                                                                else
                                                                                                {

                                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + remOverRefTotAbbIndex, remOverRefTotLastAbbrev);

                                                                                                }

                                                                                            }

                                                                                        }

                                                                                    }
                                                                                    else
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountAbbIndex, remOverRefCountLastAbbrev);
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + remOverRefusalsNum + "/" + remOverRefCountLastIndex, null);

                                                                                    }

                                                                                }

                                                                            }

                                                                        }

                                                                    }

                                                                }

                                                                if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                                {

                                                                    nullErrorList = Arrays.asList(
                                                                            newAbbrevCreditsNum);

                                                                    noDataList = Arrays.asList(
                                                                            newAbbrevCreditsNum);

                                                                }
                                                                else
                                                                {

                                                                    nullErrorList = Arrays.asList(
                                                                            newAbbrevCreditsNum,
                                                                            newAbbrevRefCountLastKey,
                                                                            newAbbrevRefTotCountZeroKey,
                                                                            newAbbrevRefTotCountLastKey);

                                                                    noDataList = Arrays.asList(
                                                                            newAbbrevCreditsNum);

                                                                }

                                                                for (String item: nullErrorList)
                                                                {

                                                                    if (item == null)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }
                                                                    else if (item.equals("qr$we8&83#7@8") == true)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }

                                                                }

                                                                for (String item: noDataList)
                                                                {

                                                                    if (item == null)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }
                                                                    else if (item.equals("efha7^K#cjD$S*6") == true)
                                                                    {

                                                                        local_merge = true;

                                                                        break;

                                                                    }

                                                                }

                                                                if (newAbbrevPresence < 0)
                                                                {

                                                                    local_merge = true;

                                                                }

                                                                if (local_merge == false)
                                                                {

                                                                    String localPushedID = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").push().getKey();


                                                                    if (newAbbrevIsAddedAbbrevNewStyle == true)
                                                                    {
                                                                        if (localPushedID != null)
                                                                        {

                                                                            if (localPushedID.isEmpty() == false)
                                                                            {

                                                                                newAbbrevAddMap.put("Abbrevs/" + localPushedID + "/QueryAuthor", UserID);
                                                                                newAbbrevAddMap.put("Abbrevs/" + localPushedID + "/AbbrevName", abbrevToAdd);

                                                                            }

                                                                        }

                                                                    }
                                                                    else
                                                                    {

                                                                        newAbbrevAddMap.put("Abbrevs/" + abbrevToAdd + "/QueryAuthor", UserID);
                                                                        newAbbrevAddMap.put("Abbrevs/" + abbrevToAdd + "/RefusalsCount",  "0");

                                                                        if (newAbbrevRefCountLastKey.equals("efha7^K#cjD$S*6") == true)
                                                                        {

                                                                            newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + "0", abbrevToAdd);

                                                                        }
                                                                        else
                                                                        {

                                                                            if (fIsAbbrevOverriding == true)
                                                                            {

                                                                                if (remOverAbbrevSynchro == false)
                                                                                {

                                                                                    if (remOverRefusalsNum.equals("0") == true)
                                                                                    {
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + Integer.valueOf(newAbbrevRefCountLastKey).intValue(), abbrevToAdd);
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey).intValue() + 1), abbrevToAdd);
                                                                                    }

                                                                                }
                                                                                else
                                                                                {

                                                                                    newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey).intValue() + 1), abbrevToAdd);
                                                                                }

                                                                            }
                                                                            else
                                                                            {

                                                                                newAbbrevAddMap.put("RefusalsCounter/" + "0" + "/" + String.valueOf(Integer.valueOf(newAbbrevRefCountLastKey).intValue() + 1), abbrevToAdd);

                                                                            }

                                                                        }

                                                                        if (newAbbrevRefTotCountLastKey.equals("efha7^K#cjD$S*6") == true)
                                                                        {

                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + "0", "0");

                                                                        }
                                                                        else
                                                                        {

                                                                            if (newAbbrevRefTotCountZeroKey.equals("efha7^K#cjD$S*6") == true)
                                                                            {

                                                                                if (fIsAbbrevOverriding == true)
                                                                                {

                                                                                    if (remOverAbbrevSynchro == false)
                                                                                    {

                                                                                        if (remOverRefCountAbbIndex.equals("0") == true)
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + Integer.valueOf(newAbbrevRefTotCountLastKey), "0");

                                                                                        }
                                                                                        else
                                                                                        {

                                                                                            newAbbrevAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey).intValue() + 1), "0");

                                                                                        }

                                                                                    }
                                                                                    else
                                                                                    {

                                                                                        newAbbrevAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey).intValue() + 1), "0");

                                                                                    }

                                                                                }
                                                                                else
                                                                                {

                                                                                    newAbbrevAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(newAbbrevRefTotCountLastKey).intValue() + 1), "0");

                                                                                }

                                                                            }
                                                                        }

                                                                    }

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/AbbrevName", abbrevToAdd);

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/Credits", String.valueOf(Integer.valueOf(newAbbrevCreditsNum).intValue() - 1));

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/HasQuestion", "1");

                                                                    newAbbrevAddMap.put("Users/" + UserID + "/Notify", null);

                                                                    if (localPushedID != null)
                                                                    {

                                                                        if (localPushedID.isEmpty() == false)
                                                                        {
                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/" + localPushedID + "/AbbrevName", abbrevToAdd);

                                                                            newAbbrevAddMap.put("AbbrevKeyMap/" + localPushedID, abbrevToAdd);

                                                                            newAbbrevAddMap.put("AbbrevsTimestamps/" + localPushedID + "/Created", ServerValue.TIMESTAMP);

                                                                        }

                                                                    }

                                                                    newAbbrevAddMap.put("BusyFlag/" + "LastChange", ServerValue.TIMESTAMP);

                                                                    newAbbrevAddMap.put("BusyFlag/" + "WriterID", UserID);

                                                                    if (localPushedID == null)
                                                                    {
                                                                        newAbbrevAddMap = null;
                                                                    }
                                                                    else if (localPushedID.isEmpty() == true)
                                                                    {
                                                                        newAbbrevAddMap = null;
                                                                    }

                                                                }
                                                                else
                                                                {
                                                                    Log.d("Problem32", "Tu blad");
                                                                    newAbbrevAddMap = null;

                                                                }

                                                            }

                                                            if (newAbbrevAddMap != null)
                                                            {
                                                                if (newAbbrevAddMap.isEmpty() == false)
                                                                {

                                                                    writeInFirebaseDB(newAbbrevAddMap, new WriteInFirebaseCallback()
                                                                    {
                                                                        @Override
                                                                        public void writeSuccess()
                                                                        {

                                                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                                                            {
                                                                                @Override
                                                                                public void busyFlagReleaseFinished(boolean isSuccess)
                                                                                {
                                                                                    newAbbrevWholeMethodLatch.countDown();

                                                                                    synchronized(observersGuard)
                                                                                    {
                                                                                        if (observers.containsKey("BaseBrowserActivity") == true)
                                                                                        {

                                                                                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                                            IBaseBrowserActivity.abbrevAddedToDB(true);

                                                                                        }
                                                                                    }

                                                                                }
                                                                            });

                                                                            UnknownAbbrevsStorage.getInstance().creditsAvailable = Integer.valueOf(newAbbrevCreditsNum).intValue() - 1;

                                                                            UnknownAbbrevsStorage.getInstance().hasActiveQuestion = 1;
                                                                            UnknownAbbrevsStorage.getInstance().myOwnAbbrev = abbrevToAdd;

                                                                        }

                                                                        @Override
                                                                        public void writeFail()
                                                                        {

                                                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                                                            {
                                                                                @Override
                                                                                public void busyFlagReleaseFinished(boolean isSuccess)
                                                                                {
                                                                                    newAbbrevWholeMethodLatch.countDown();

                                                                                    synchronized(observersGuard)
                                                                                    {
                                                                                        if (observers.containsKey("BaseBrowserActivity") == true)
                                                                                        {

                                                                                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                                            IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                                        }
                                                                                    }

                                                                                }
                                                                            });

                                                                        }
                                                                    });

                                                                }
                                                                else
                                                                {
                                                                    emptyMap = true;
                                                                }

                                                            }
                                                            else
                                                            {
                                                                emptyMap = true;
                                                            }

                                                            if (emptyMap == true)
                                                            {

                                                                Log.d("Problem32", "Empty map");

                                                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                                    @Override
                                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                        newAbbrevWholeMethodLatch.countDown();

                                                                        synchronized(observersGuard)
                                                                        {
                                                                            if (observers.containsKey("BaseBrowserActivity") == true)
                                                                            {

                                                                                IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                                IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                            }
                                                                        }

                                                                    }
                                                                });

                                                            }

                                                        }
                                                        else
                                                        {

                                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                                            {
                                                                @Override
                                                                public void busyFlagReleaseFinished(boolean isSuccess)
                                                                {
                                                                    newAbbrevWholeMethodLatch.countDown();

                                                                    synchronized(observersGuard)
                                                                    {
                                                                        if (observers.containsKey("BaseBrowserActivity") == true)
                                                                        {

                                                                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                            IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                        }
                                                                    }

                                                                }
                                                            });

                                                        }


                                                    }
                                                    else
                                                    {

                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess)
                                                            {
                                                                newAbbrevWholeMethodLatch.countDown();

                                                                synchronized(observersGuard)
                                                                {
                                                                    if (observers.containsKey("BaseBrowserActivity") == true)
                                                                    {

                                                                        IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                        IBaseBrowserActivity.abbrevAddedToDB(false);

                                                                    }
                                                                }

                                                            }
                                                        });

                                                    }


                                                }
                                                else
                                                {

                                                    releaseBusyFlag(new BusyFlagReleaseCallback()
                                                    {
                                                        @Override
                                                        public void busyFlagReleaseFinished(boolean isSuccess)
                                                        {
                                                            newAbbrevWholeMethodLatch.countDown();

                                                            synchronized(observersGuard)
                                                            {
                                                                if (observers.containsKey("BaseBrowserActivity") == true)
                                                                {

                                                                    IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                    IBaseBrowserActivity.abbrevAlreadyInDB();

                                                                }
                                                            }

                                                        }
                                                    });

                                                }


                                            }
                                            else
                                            {

                                                releaseBusyFlag(new BusyFlagReleaseCallback()
                                                {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess)
                                                    {
                                                        newAbbrevWholeMethodLatch.countDown();

                                                        synchronized(observersGuard)
                                                        {
                                                            if (observers.containsKey("BaseBrowserActivity") == true)
                                                            {

                                                                IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                                                IBaseBrowserActivity.abbrevAddedToDB(false);

                                                            }
                                                        }

                                                    }
                                                });

                                            }

                                            break;
                                        }

                                        default:
                                            break;
                                    }

                                    return null;
                                }
                            }.execute();

                        }

                        @Override
                        public void busyFlagSetFail()
                        {
                            newAbbrevWholeMethodLatch.countDown();

                            synchronized(observersGuard)
                            {
                                if (observers.containsKey("BaseBrowserActivity") == true)
                                {

                                    IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                                    IBaseBrowserActivity.abbrevAddedToDB(false);

                                }
                            }

                        }
                    });

                }
                else
                {

                    newAbbrevWholeMethodLatch.countDown();

                    synchronized(observersGuard)
                    {
                        if (observers.containsKey("BaseBrowserActivity") == true)
                        {

                            IFirebaseDBHelper IBaseBrowserActivity = observers.get("BaseBrowserActivity");
                            IBaseBrowserActivity.abbrevAddedToDB(false);

                        }
                    }

                }

            }
        }).start();


    }

    public void addNewExplanation(final String abbrNam, final String ansCont)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // Waits until any construction still in progress has finished, so the fields it
                // fills (prefs, language, user ID, DAO) are set before they are read.
                synchronized (constructWholeMethodLatchGuard)
                {
                    if(constructWholeMethodLatch != null)
                    {
                        if(constructWholeMethodLatch.getCount() > 0)
                        {
                            try { constructWholeMethodLatch.await(); } catch (InterruptedException e) { e.printStackTrace(); }
                        }
                    }
                }
                // Only one addNewExplanation runs at a time. A call waits here until the previous
                // call releases the latch. Every exit path below must count this latch down, or
                // every later call blocks forever.
                synchronized (addExplWholeMethodLatchGuard)
                {
                    if(addExplWholeMethodLatch != null)
                    {
                        if(addExplWholeMethodLatch.getCount() > 0)
                        {
                            try { addExplWholeMethodLatch.await(); } catch (InterruptedException e) { e.printStackTrace(); }
                        }
                    }
                    // This is the new latch for this call. Each success, failure and timeout path
                    // counts it down after the busy flag is released, or straight away when
                    // setting the busy flag fails.
                    addExplWholeMethodLatch = new CountDownLatch(1);
                }
                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                {
                    addExplIsIpixUser = UnknownAbbrevsStorage.getInstance().isIpixUser == 1;
                }
                // The call blocks until containsSigns reports. The result picks new-style storage,
                // which is addressed by the node key from AbbrevKeyMap, or old-style storage,
                // which is addressed by the abbreviation name itself.
                addExplContainsSignsLatch = new CountDownLatch(1);
                containsSigns(abbrNam, new ContainsSignsCallback()
                {
                    @Override
                    public void onComplete(boolean result)
                    {
                        addExplIsNewStyle = result;
                        addExplContainsSignsLatch.countDown();
                    }
                });
                try { addExplContainsSignsLatch.await(); } catch (InterruptedException e) { e.printStackTrace(); }
                boolean addExplIsAnswerFormCorrect;
                // The flag is reset on every call so a turn-off decided by an earlier call does
                // not carry over.
                addExplShouldTurnOff = false;
                addExplIsAnswerFormCorrect = checkAnswerForm(ansCont, abbrNam);
                if(!addExplIsAnswerFormCorrect)
                {
                    int numOfWrongFormatAnswers;
                    synchronized (prefsGuard)
                    {
                        numOfWrongFormatAnswers = prefs.getInt("wr_answ_count", 0);
                    }
                    // The stored count is the number of earlier wrong-format answers. Counts 0 to
                    // 3 are incremented, so 3 becomes 4. The next wrong answer sees 4 > 3 and
                    // marks the service to be turned off instead of counting further.
                    if(numOfWrongFormatAnswers > 3)
                    {
                        addExplShouldTurnOff = true;
                    }
                    else
                    {
                        numOfWrongFormatAnswers++;
                        SharedPreferences.Editor etr;
                        synchronized (prefsGuard)
                        {
                            etr = prefs.edit();
                        }
                        etr.putInt("wr_answ_count", numOfWrongFormatAnswers);
                        etr.apply();
                    }
                }
                // The listeners are built before the busy flag is taken and before any query
                // starts. They are chained: the key-map listener starts the author and
                // refusal-number queries, and the refusal-number listener starts the four refusal
                // queries.
                addExplRefCountListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        // Each callback moves its work onto a new thread. Every listener ends by
                        // counting down its own latch, on data and on cancel alike, so the waiting
                        // loop is always released.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            // The snapshot value is sorted by runtime type. s = 0
                                            // means a map keyed by child key, s = 1 means a list
                                            // (children with keys 0, 1, ...), and s = -1 means a
                                            // single value, where the snapshot's own key is used.
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            // For a map only the last entry seen is kept.
                                                            // HashMap order is unspecified, so with several
                                                            // matches any one of them may end up here.
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplRefCountIndex = set.getKey();
                                                            }
                                                        }
                                                        else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        // A list result is read by its size alone. One
                                                        // element gives index "0" and two elements give
                                                        // index "1". Any other size leaves the field as it
                                                        // was, which is null after the reset done by the
                                                        // refusal-number listener.
                                                        if(list.size() == 1) addExplRefCountIndex = "0";
                                                        else if(list.size() == 2) addExplRefCountIndex = "1";
                                                    }
                                                    else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    addExplRefCountIndex = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                    }
                                    else addExplRefCountIndex = "efha7^K#cjD$S*6";
                                }
                                if(addExplRefCountListenerLatch.getCount() > 0) addExplRefCountListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    // The cancelled marker string is used for this. The final
                                    // check treats any field holding it as an error.
                                    addExplRefCountIndex = "qr$we8&83#7@8";
                                }
                                if(addExplRefCountListenerLatch.getCount() > 0) addExplRefCountListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener reads the entry with the highest key under the refusal-number
                // node, taking both its index and its name. These are the source of the move used
                // to close the gap left by the removed entry.
                addExplRefCountLastListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                // The index and the name come from the same entry,
                                                                // so they always describe the same child.
                                                                addExplRefCountLastIndex = set.getKey();
                                                                addExplRefCountLastName = set.getValue();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                            addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1)
                                                        {
                                                            addExplRefCountLastIndex = "0";
                                                            addExplRefCountLastName = list.get(0);
                                                        }
                                                        else if(list.size() == 2)
                                                        {
                                                            addExplRefCountLastIndex = "1";
                                                            addExplRefCountLastName = list.get(1);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefCountLastIndex = dataSnapshot.getKey();
                                                    addExplRefCountLastName = (String) dataSnapshot.getValue();
                                                    break;
                                            }
                                        }
                                        else
                                        {
                                            addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                            addExplRefCountLastName = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        addExplRefCountLastIndex = "efha7^K#cjD$S*6";
                                        addExplRefCountLastName = "efha7^K#cjD$S*6";
                                    }
                                }
                                if(addExplRefCountLastListenerLatch.getCount() > 0) addExplRefCountLastListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefCountLastIndex = "qr$we8&83#7@8";
                                    addExplRefCountLastName = "qr$we8&83#7@8";
                                }
                                if(addExplRefCountLastListenerLatch.getCount() > 0) addExplRefCountLastListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener finds the child of RefusalsTotalCount whose value equals the
                // refusal number. The final write either removes that child or overwrites it with
                // the last child.
                addExplRefTotListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplRefTotIndex = set.getKey();
                                                            }
                                                        }
                                                        else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    }
                                                    else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1) addExplRefTotIndex = "0";
                                                        else if(list.size() == 2) addExplRefTotIndex = "1";
                                                    }
                                                    else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    addExplRefTotIndex = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                    }
                                    else addExplRefTotIndex = "efha7^K#cjD$S*6";
                                }
                                if(addExplRefTotListenerLatch.getCount() > 0) addExplRefTotListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefTotIndex = "qr$we8&83#7@8";
                                }
                                if(addExplRefTotListenerLatch.getCount() > 0) addExplRefTotListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener reads the last child of RefusalsTotalCount by key, for the same
                // gap-closing move at the total-count level.
                addExplRefTotLastListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplRefTotLastIndex = set.getKey();
                                                                addExplRefTotLastName = set.getValue();
                                                            }
                                                        }
                                                        else
                                                        {
                                                            addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                            addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1)
                                                        {
                                                            addExplRefTotLastIndex = "0";
                                                            addExplRefTotLastName = list.get(0);
                                                        }
                                                        else if(list.size() == 2)
                                                        {
                                                            addExplRefTotLastIndex = "1";
                                                            addExplRefTotLastName = list.get(1);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                                    }
                                                    break;
                                                default:
                                                    addExplRefTotLastIndex = dataSnapshot.getKey();
                                                    addExplRefTotLastName = (String) dataSnapshot.getValue();
                                                    break;
                                            }
                                        }
                                        else
                                        {
                                            addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                            addExplRefTotLastName = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else
                                    {
                                        addExplRefTotLastIndex = "efha7^K#cjD$S*6";
                                        addExplRefTotLastName = "efha7^K#cjD$S*6";
                                    }
                                }
                                if(addExplRefTotLastListenerLatch.getCount() > 0) addExplRefTotLastListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefTotLastIndex = "qr$we8&83#7@8";
                                    addExplRefTotLastName = "qr$we8&83#7@8";
                                }
                                if(addExplRefTotLastListenerLatch.getCount() > 0) addExplRefTotLastListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This listener is only started on the old-style path. It reads the abbreviation's
                // RefusalsCount and, when that exists and nothing has timed out, starts the four
                // refusal queries that depend on it.
                addExplRefNumListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                // The timeout thread for this query is switched off first.
                                // Otherwise it could still set the shared timeout flag after the
                                // answer has arrived.
                                synchronized (addExplListenersTimeoutGuard)
                                {
                                    addExplRefNumListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            // The value is cast straight to String, so the stored
                                            // refusal number must be a string value.
                                            addExplRefNum = (String) dataSnapshot.getValue();
                                            boolean temp;
                                            synchronized (addExplListenersTimeoutGuard)
                                            {
                                                temp = addExplListenersTimeout.getFlag();
                                            }
                                            // New queries are started only when no query has timed
                                            // out yet. After a timeout the waiting loop fails the
                                            // whole call anyway.
                                            if(!temp)
                                            {
                                                // The six refusal fields are cleared before their
                                                // queries start. Any query that never answers leaves
                                                // null, and the final check rejects null.
                                                addExplRefTotLastName = null;
                                                addExplRefTotLastIndex = null;
                                                addExplRefTotIndex = null;
                                                addExplRefCountLastName = null;
                                                addExplRefCountLastIndex = null;
                                                addExplRefCountIndex = null;

                                                // Each latch is created before its query starts. The
                                                // waiting loop rebuilds its list on every step, so
                                                // it picks up these latches once this listener has
                                                // run.
                                                addExplRefCountListenerLatch = new CountDownLatch(1);
                                                addExplRefCountListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefCountListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsCounter").child(addExplRefNum).orderByValue().equalTo(abbrNam).addListenerForSingleValueEvent(addExplRefCountListener);
                                                addExplRefCountListenerTimeoutThread.start();

                                                addExplRefCountLastListenerLatch = new CountDownLatch(1);
                                                addExplRefCountLastListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefCountLastListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsCounter").child(addExplRefNum).orderByKey().limitToLast(1).addListenerForSingleValueEvent(addExplRefCountLastListener);
                                                addExplRefCountLastListenerTimeoutThread.start();

                                                addExplRefTotListenerLatch = new CountDownLatch(1);
                                                addExplRefTotListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefTotListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsTotalCount").orderByValue().equalTo(addExplRefNum).addListenerForSingleValueEvent(addExplRefTotListener);
                                                addExplRefTotListenerTimeoutThread.start();

                                                addExplRefTotLastListenerLatch = new CountDownLatch(1);
                                                addExplRefTotLastListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefTotLastListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("RefusalsTotalCount").orderByKey().limitToLast(1).addListenerForSingleValueEvent(addExplRefTotLastListener);
                                                addExplRefTotLastListenerTimeoutThread.start();
                                            }
                                        }
                                        else addExplRefNum = "efha7^K#cjD$S*6";
                                    }
                                    else addExplRefNum = "efha7^K#cjD$S*6";
                                }
                                if(addExplRefNumListenerLatch.getCount() > 0) addExplRefNumListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized(addExplListenersGuard)
                                {
                                    addExplRefNum = "qr$we8&83#7@8";
                                }
                                if(addExplRefNumListenerLatch.getCount() > 0) addExplRefNumListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // This is the first query. It looks up the AbbrevKeyMap child whose value equals
                // the abbreviation name. Its key is the node key used by new-style paths and the
                // reuse key used by old-style paths.
                addExplAbbrevKeyMapListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                // This guard is the same object as addExplListenersTimeoutGuard,
                                // because the thread was built with it. The turnedOff write is
                                // therefore ordered against the timeout thread's check.
                                synchronized (addExplAbbrevKeyMapListenerTimeoutThread.guard)
                                {
                                    addExplAbbrevKeyMapListenerTimeoutThread.turnedOff = true;
                                }
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            int s = -1;
                                            HashMap<String, String> temp = null;
                                            try
                                            {
                                                temp = (HashMap<String, String>) dataSnapshot.getValue();
                                                s = 0;
                                            }
                                            catch (ClassCastException e)
                                            {
                                                try
                                                {
                                                    ArrayList<String> tempList = (ArrayList<String>) dataSnapshot.getValue();
                                                    s = 1;
                                                }
                                                catch (ClassCastException e2)
                                                {
                                                    s = -1;
                                                }
                                            }
                                            switch (s)
                                            {
                                                case 0:
                                                    if (temp != null)
                                                    {
                                                        if (!temp.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> set : temp.entrySet())
                                                            {
                                                                addExplAbbrevNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    List<String> list = (List<String>) dataSnapshot.getValue();
                                                    if (list != null)
                                                    {
                                                        if(list.size() == 1) addExplAbbrevNodeKey = "0";
                                                        else if(list.size() == 2) addExplAbbrevNodeKey = "1";
                                                    }
                                                    else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    addExplAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    else addExplAbbrevNodeKey = "efha7^K#cjD$S*6";
                                }
                                boolean temp;
                                synchronized (addExplListenersTimeoutGuard)
                                {
                                    temp = addExplListenersTimeout.getFlag();
                                }
                                if(!temp)
                                {
                                    // On the new-style path the author queries need a found node
                                    // key. If the key is missing, no further queries start, and
                                    // the final check fails on the not-found marker.
                                    if(!addExplAbbrevNodeKey.equals("efha7^K#cjD$S*6") && addExplIsNewStyle)
                                    {
                                        addExplQueryAuthorListenerLatch = new CountDownLatch(1);
                                        addExplQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplQueryAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(addExplAbbrevNodeKey).child("QueryAuthor").addListenerForSingleValueEvent(addExplQueryAuthorListener);
                                        addExplQueryAuthorListenerTimeoutThread.start();

                                        addExplAnswerAuthorListenerLatch = new CountDownLatch(1);
                                        addExplAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplAnswerAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(addExplAbbrevNodeKey).child("AnswerAuthor").addListenerForSingleValueEvent(addExplAnswerAuthorListener);
                                        addExplAnswerAuthorListenerTimeoutThread.start();
                                    }
                                    // The old-style path addresses the abbreviation by its name
                                    // and additionally fetches the refusal number. The refusal
                                    // queries chain off that result.
                                    if(!addExplIsNewStyle)
                                    {
                                        addExplQueryAuthorListenerLatch = new CountDownLatch(1);
                                        addExplQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplQueryAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("QueryAuthor").addListenerForSingleValueEvent(addExplQueryAuthorListener);
                                        addExplQueryAuthorListenerTimeoutThread.start();

                                        addExplAnswerAuthorListenerLatch = new CountDownLatch(1);
                                        addExplAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplAnswerAuthorListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("AnswerAuthor").addListenerForSingleValueEvent(addExplAnswerAuthorListener);
                                        addExplAnswerAuthorListenerTimeoutThread.start();

                                        addExplRefNumListenerLatch = new CountDownLatch(1);
                                        addExplRefNumListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplRefNumListenerLatch);
                                        FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrNam).child("RefusalsCount").addListenerForSingleValueEvent(addExplRefNumListener);
                                        addExplRefNumListenerTimeoutThread.start();
                                    }
                                }
                                if(addExplAbbrevKeyMapListenerLatch.getCount() > 0) addExplAbbrevKeyMapListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    addExplAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if(addExplAbbrevKeyMapListenerLatch.getCount() > 0) addExplAbbrevKeyMapListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // The stored value is taken as the query author. It is later used as the user
                // whose Notify entry is written.
                addExplQueryAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            addExplQueryAuthor = (String) dataSnapshot.getValue();
                                        }
                                        else addExplQueryAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else addExplQueryAuthor = "efha7^K#cjD$S*6";
                                }
                                if(addExplQueryAuthorListenerLatch.getCount() > 0) addExplQueryAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    addExplQueryAuthor = "qr$we8&83#7@8";
                                }
                                if(addExplQueryAuthorListenerLatch.getCount() > 0) addExplQueryAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // Only the existence of AnswerAuthor matters here: the snapshot key is stored, not
                // the value. Any existing author means the abbreviation already has an answer.
                addExplAnswerAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if(dataSnapshot.exists())
                                        {
                                            addExplAnswerAuthor = dataSnapshot.getKey();
                                        }
                                        else addExplAnswerAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else addExplAnswerAuthor = "efha7^K#cjD$S*6";
                                }
                                if(addExplAnswerAuthorListenerLatch.getCount() > 0) addExplAnswerAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                synchronized (addExplListenersGuard)
                                {
                                    addExplAnswerAuthor = "qr$we8&83#7@8";
                                }
                                if(addExplAnswerAuthorListenerLatch.getCount() > 0) addExplAnswerAuthorListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                // The shared timeout flag is replaced for each call. All timeout threads of this
                // call share it, so one query timing out marks the whole call as timed out.
                addExplBusyFlagTransactionResult = -1;
                synchronized (addExplListenersTimeoutGuard)
                {
                    addExplListenersTimeout = new ListenerTimeoutFlag();
                }

                setBusyFlag(new BusyFlagSetCallback()
                {
                    @Override
                    public void busyFlagSetSuccess()
                    {
                        new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                // The switch on a constant gives one case that can be left early
                                // with break. Each break path has already arranged the busy-flag
                                // release and the latch count-down.
                                switch (0)
                                {
                                    case 0:
                                        synchronized (addExplListenersGuard)
                                        {
                                            // These fields are cleared under the listener guard
                                            // before the first query. Stale values from an earlier
                                            // call cannot then pass the null checks.
                                            addExplRefNum = null;
                                            addExplQueryAuthor = null;
                                            addExplAbbrevNodeKey = null;

                                            addExplAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                            addExplAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(addExplListenersTimeout, addExplListenersTimeoutGuard, addExplAbbrevKeyMapListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrNam).addListenerForSingleValueEvent(addExplAbbrevKeyMapListener);
                                            addExplAbbrevKeyMapListenerTimeoutThread.start();
                                        }

                                        boolean noErrors;
                                        // The list is rebuilt inside the loop, because the later
                                        // latches are created by earlier listeners while the loop
                                        // waits. Order matters: the key-map latch is first, so by
                                        // the time the loop reaches the author, refusal-number and
                                        // refusal latches, they exist if their queries were
                                        // started. A latch still null at its turn is skipped.
                                        List<CountDownLatch> latches = Arrays.asList(addExplAbbrevKeyMapListenerLatch, addExplQueryAuthorListenerLatch, addExplAnswerAuthorListenerLatch, addExplRefNumListenerLatch, addExplRefTotLastListenerLatch, addExplRefCountListenerLatch, addExplRefCountLastListenerLatch, addExplRefTotListenerLatch);
                                        for(int i = 0; i < latches.size(); i++)
                                        {
                                            latches = Arrays.asList(addExplAbbrevKeyMapListenerLatch, addExplQueryAuthorListenerLatch, addExplAnswerAuthorListenerLatch, addExplRefNumListenerLatch, addExplRefTotLastListenerLatch, addExplRefCountListenerLatch, addExplRefCountLastListenerLatch, addExplRefTotListenerLatch);
                                            if(latches.get(i) != null)
                                            {
                                                // An interrupt stops waiting. The checks below still
                                                // run on whatever fields were filled.
                                                try { latches.get(i).await(); } catch (InterruptedException e) { e.printStackTrace(); break; }
                                            }
                                        }
                                        boolean timeoutFlag;
                                        synchronized (addExplListenersTimeoutGuard)
                                        {
                                            timeoutFlag = addExplListenersTimeout.getFlag();
                                        }
                                        // Any timed-out query fails the whole call. The busy flag
                                        // is still released and the observer is told false.
                                        if(timeoutFlag)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result)
                                                {
                                                    addExplWholeMethodLatch.countDown();
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                    }
                                                }
                                            });
                                            break;
                                        }

                                        // The order of the checks matters. An author that is null
                                        // or cancelled is an error. An existing author means the
                                        // abbreviation is already answered, so the local copy is
                                        // deleted and the call fails. Only a not-found author
                                        // allows the field checks.
                                        noErrors = true;
                                        if(addExplAnswerAuthor == null) noErrors = false;
                                        else if(addExplAnswerAuthor.equals("qr$we8&83#7@8")) noErrors = false;
                                        else if(!addExplAnswerAuthor.equals("efha7^K#cjD$S*6"))
                                        {
                                            noErrors = false;
                                            synchronized (firebaseLocalDAOGuard)
                                            {
                                                firebaseLocalDAO.deleteAbbrev(abbrNam);
                                            }
                                        }
                                        else
                                        {
                                            // The first pass rejects null or cancelled values in
                                            // every field this style reads, including the
                                            // not-found author.
                                            List<String> errorCheckList;
                                            if(addExplIsNewStyle)
                                            {
                                                errorCheckList = Arrays.asList(addExplQueryAuthor, addExplAbbrevNodeKey, addExplAnswerAuthor);
                                            }
                                            else
                                            {
                                                errorCheckList = Arrays.asList(addExplRefNum, addExplQueryAuthor, addExplRefCountIndex, addExplRefCountLastIndex, addExplRefCountLastName, addExplRefTotIndex, addExplRefTotLastIndex, addExplRefTotLastName, addExplAbbrevNodeKey, addExplAnswerAuthor);
                                            }
                                            for (int i = 0; i < errorCheckList.size(); i++)
                                            {
                                                if (errorCheckList.get(i) == null) noErrors = false;
                                                else if (errorCheckList.get(i).equals("qr$we8&83#7@8")) noErrors = false;
                                            }

                                            // The second pass rejects not-found values, but only
                                            // in the fields that must exist. The answer author is
                                            // left out because it must be not-found here.
                                            if(addExplIsNewStyle)
                                            {
                                                errorCheckList = Arrays.asList(addExplQueryAuthor, addExplAbbrevNodeKey);
                                            }
                                            else
                                            {
                                                errorCheckList = Arrays.asList(addExplRefNum, addExplQueryAuthor, addExplRefCountIndex, addExplRefCountLastIndex, addExplRefCountLastName, addExplRefTotIndex, addExplRefTotLastIndex, addExplRefTotLastName);
                                            }
                                            for (int i = 0; i < errorCheckList.size(); i++)
                                            {
                                                if (errorCheckList.get(i) == null) noErrors = false;
                                                else if (errorCheckList.get(i).equals("efha7^K#cjD$S*6")) noErrors = false;
                                            }
                                        }
                                        if (!noErrors)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result)
                                                {
                                                    addExplWholeMethodLatch.countDown();
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                    }
                                                }
                                            });
                                            break;
                                        }

                                        // The map is one multi-path update relative to the
                                        // language node. Paths set to null are deleted, and
                                        // ServerValue.TIMESTAMP is filled in by the server.
                                        boolean keyProblem = false;
                                        addExplAddMap = new HashMap<>();
                                        synchronized (addExplListenersGuard)
                                        {
                                            // A correct answer writes the explanation. A
                                            // wrong-format answer writes only the turn-off
                                            // entries, when the limit was reached, plus the
                                            // busy-flag fields.
                                            if (addExplIsAnswerFormCorrect)
                                            {
                                                String key;
                                                // Users for whom the ipix flag is set go to the
                                                // Sync* branches. Other users go to the Answers*
                                                // branches. Both then move the abbreviation's
                                                // timestamp entry out of AbbrevsTimestamps.
                                                if (addExplIsIpixUser)
                                                {
                                                    if (addExplIsNewStyle)
                                                    {
                                                        key = addExplAbbrevNodeKey;
                                                        addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                        addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/AbbrevName", abbrNam);
                                                        addExplAddMap.put("AbbrevsTimestamps/" + addExplAbbrevNodeKey, null);
                                                    }
                                                    else
                                                    {
                                                        key = addExplAbbrevNodeKey;
                                                        // An existing key-map key is reused, and its old
                                                        // timestamp entries are deleted. Otherwise a new
                                                        // push key is generated and mapped to the name.
                                                        if (!key.equals("efha7^K#cjD$S*6"))
                                                        {
                                                            addExplAddMap.put("AbbrevsTimestamps/" + key, null);
                                                            addExplAddMap.put("AnswersTimestamps/" + key, null);
                                                            addExplAddMap.put("SyncCandidatesTimestamps/" + key, null);
                                                        }
                                                        else
                                                        {
                                                            key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevsTimestamps").push().getKey();
                                                        }
                                                        addExplAddMap.put("SyncAbbrevs/" + abbrNam, "0");
                                                        // A missing or empty key cannot form paths, so the
                                                        // write is cancelled further down.
                                                        if (key == null) keyProblem = true;
                                                        else if (key.isEmpty()) keyProblem = true;
                                                        else
                                                        {
                                                            addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                            addExplAddMap.put("SyncAbbrevsTimestamps/" + key + "/AbbrevName", abbrNam);
                                                            addExplAddMap.put("AbbrevKeyMap/" + key, abbrNam);
                                                        }
                                                    }
                                                }
                                                else if (addExplIsNewStyle)
                                                {
                                                    key = addExplAbbrevNodeKey;
                                                    addExplAddMap.put("AnswersTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                    addExplAddMap.put("AnswersTimestamps/" + key + "/AbbrevName", abbrNam);
                                                    addExplAddMap.put("AbbrevsTimestamps/" + key, null);
                                                }
                                                else
                                                {
                                                    key = addExplAbbrevNodeKey;
                                                    if (!key.equals("efha7^K#cjD$S*6"))
                                                    {
                                                        addExplAddMap.put("AbbrevsTimestamps/" + key, null);
                                                        addExplAddMap.put("SyncAbbrevsTimestamps/" + key, null);
                                                        addExplAddMap.put("SyncCandidatesTimestamps/" + key, null);
                                                    }
                                                    else
                                                    {
                                                        key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevsTimestamps").push().getKey();
                                                    }
                                                    addExplAddMap.put("Answers/" + abbrNam, "0");
                                                    if (key == null) keyProblem = true;
                                                    else if (key.isEmpty()) keyProblem = true;
                                                    else
                                                    {
                                                        addExplAddMap.put("AnswersTimestamps/" + key + "/Created", ServerValue.TIMESTAMP);
                                                        addExplAddMap.put("AnswersTimestamps/" + key + "/AbbrevName", abbrNam);
                                                        addExplAddMap.put("AbbrevKeyMap/" + key, abbrNam);
                                                    }
                                                }
                                                if (addExplIsNewStyle)
                                                {
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/AnswerAuthor", UserID);
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/AnswerContent", ansCont);
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/VotesAgainst", "0");
                                                    addExplAddMap.put("Abbrevs/" + addExplAbbrevNodeKey + "/VotesFor", "0");
                                                }
                                                else
                                                {
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/AnswerAuthor", UserID);
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/AnswerContent", ansCont);
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/VotesAgainst", "0");
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/VotesFor", "0");
                                                    // Refusal lists are kept gap-free by moving the last
                                                    // entry into the slot being freed. Example: entries
                                                    // 0 = "A" and 1 = "B" with "A" matched at 0. Slot 0
                                                    // becomes "B" and slot 1 is deleted. When the last
                                                    // index is "0", the list has one entry, so the whole
                                                    // refusal-number node is removed.
                                                    if (addExplRefCountLastIndex.equals("0"))
                                                    {
                                                        addExplAddMap.put("RefusalsCounter/" + addExplRefNum, null);
                                                        // That removal also frees this refusal number in
                                                        // RefusalsTotalCount, which uses the same
                                                        // move-last-into-gap rule one level up.
                                                        if (addExplRefTotLastIndex.equals("0"))
                                                        {
                                                            addExplAddMap.put("RefusalsTotalCount/" + addExplRefTotIndex, null);
                                                        }
                                                        else
                                                        {
                                                            addExplAddMap.put("RefusalsTotalCount/" + addExplRefTotIndex, addExplRefTotLastName);
                                                            addExplAddMap.put("RefusalsTotalCount/" + addExplRefTotLastIndex, null);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        addExplAddMap.put("RefusalsCounter/" + addExplRefNum + "/" + addExplRefCountIndex, addExplRefCountLastName);
                                                        addExplAddMap.put("RefusalsCounter/" + addExplRefNum + "/" + addExplRefCountLastIndex, null);
                                                    }
                                                    // The abbreviation no longer counts refusals once it
                                                    // has an answer.
                                                    addExplAddMap.put("Abbrevs/" + abbrNam + "/RefusalsCount", null);
                                                }
                                                if (addExplIsNewStyle)
                                                {
                                                    key = addExplAbbrevNodeKey;
                                                    if (key == null) keyProblem = true;
                                                    else if (key.isEmpty()) keyProblem = true;
                                                    else addExplAddMap.put("Users/" + UserID + "/AnswerName/" + key, abbrNam);
                                                }
                                                else
                                                {
                                                    addExplAddMap.put("Users/" + UserID + "/AnswerName/" + abbrNam, "0");
                                                }
                                                // The query author gets a Notify entry naming the
                                                // abbreviation.
                                                addExplAddMap.put("Users/" + addExplQueryAuthor + "/Notify", abbrNam);
                                            }
                                            else if (addExplShouldTurnOff)
                                            {
                                                addExplAddMap.put("Users/" + UserID + "/ServiceAvailable", "0");
                                                addExplAddMap.put("Users/" + UserID + "/AdFreq", "1");
                                                SharedPreferences.Editor etr;
                                                synchronized (prefsGuard)
                                                {
                                                    etr = prefs.edit();
                                                }
                                                // The local ad frequency and availability
                                                // preferences mirror the values written for the user
                                                // on the server.
                                                etr.putInt("un_ab_ad_freq", 1);
                                                etr.apply();
                                                UnknownAbbrevsStorage.getInstance().unknownAbbrevsServiceAvailability = 0;
                                                etr.putInt("unknown_abbrevs_avail", 0);
                                                etr.apply();
                                            }
                                            // Every write also stamps the busy flag with the time
                                            // and the writer.
                                            addExplAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                            addExplAddMap.put("BusyFlag/WriterID", UserID);
                                        }

                                        // A key problem drops the whole map, so nothing partial is
                                        // written.
                                        if(keyProblem) addExplAddMap = null;

                                        if(addExplAddMap != null)
                                        {
                                            if(!addExplAddMap.isEmpty())
                                            {
                                                writeInFirebaseDB(addExplAddMap, new WriteInFirebaseCallback()
                                                {
                                                    @Override
                                                    public void writeSuccess()
                                                    {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean result)
                                                            {
                                                                addExplWholeMethodLatch.countDown();
                                                                synchronized (observersGuard)
                                                                {
                                                                    if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(true);
                                                                }
                                                                // The local copy is deleted only after a successful
                                                                // write and the busy-flag release.
                                                                synchronized (firebaseLocalDAOGuard)
                                                                {
                                                                    firebaseLocalDAO.deleteAbbrev(abbrNam);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail()
                                                    {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean result)
                                                            {
                                                                addExplWholeMethodLatch.countDown();
                                                                synchronized (observersGuard)
                                                                {
                                                                    if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                releaseBusyFlag(new BusyFlagReleaseCallback()
                                                {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean result)
                                                    {
                                                        addExplWholeMethodLatch.countDown();
                                                        synchronized (observersGuard)
                                                        {
                                                            if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                        else
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean result)
                                                {
                                                    addExplWholeMethodLatch.countDown();
                                                    synchronized (observersGuard)
                                                    {
                                                        if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                }
                                return null;
                            }
                        }.execute();
                    }

                    // No busy-flag release is needed here because the flag was never taken. The
                    // whole-method latch is still released so later calls can run.
                    @Override
                    public void busyFlagSetFail()
                    {
                        addExplWholeMethodLatch.countDown();
                        synchronized (observersGuard)
                        {
                            if(observers.containsKey("BaseBrowserActivity")) observers.get("BaseBrowserActivity").onNewExplanationAdded(false);
                        }
                    }
                });
            }
        }).start();
    }

    public synchronized boolean checkAnswerForm(String content, String abbr) {
        String answerOrig = content;
        String answer = content;
        String abbrevOrig = abbr;
        String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        boolean retValue = true;

        // odpowiedź nie może zawierać znaków tabulacji ani końca wiersza:
        if (answer.contains("\t") || answer.contains("\n")) {
            retValue = false;
        }
        // Length is measured with spaces removed, so "a b" counts as 2 characters and is rejected
        // by the minimum of 3.
        answer = answerOrig.replace(" ","").replace("\n","").replace("\t","");  // usunięcie
        // wszelkich spacji, znaków tabulacji i końca wiersza
        if (answer.length() == 0) {
            retValue = false;
        } else if (answer.length() < 3) {
            retValue = false;
        } else {
            // usunięcie słów zakazanych; gdy po ich usunięciu pole odpowiedzi jest puste,
            // odpowiedź nie jest akceptowalna
            answer = answer.toLowerCase();
            // Matching is case-insensitive and removes every occurrence. An answer made only of
            // forbidden words ends up empty and is rejected.
            for (String forbiddenAnswerWord: UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_ANSWER_WORDS) {
                if (answer.contains(forbiddenAnswerWord.toLowerCase())) {
                    answer = answer.replace(forbiddenAnswerWord.toLowerCase(),"");
                }
            }
            if (answer.length() == 0) {
                retValue = false;
            }
        }

            /*
            Krok 3. - sprawdzenie, czy nie zawiera znaków niedozwolonych jako znaki specjalne.
             */
        answer = answerOrig;
        for (String ch: UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS) {
            if (answer.contains(ch)) {
                retValue = false;
            }
        }

            /*
            Krok 4. - test, czy po usunięciu znaków specjalnych i cyfr pole normalizowanego wpisu
            ma rozmiar zerowy.
             */
        answer = answerOrig.replace(" ","").replace("\n","").replace("\t","");
        // An answer made only of special signs and digits, for example "12-3", is rejected.
        for (String specialSymbol: UnknownAbbrevsConsts.UNKNOWN_ALL_SPECIAL_SIGNS) {
            answer = answer.replace(specialSymbol,"");
            }
        for (String digit: digits) {
            answer = answer.replace(digit, "");
        }
        if (answer.length() == 0) {
            retValue = false;
        }

            /*
            Krok 5. - test na powtarzanie skrótu w polu odpowiedzi.
             */
        String abbrev = abbrevOrig;  // usunięcie ze skrótu i odpowiedzi znaków niewidocznych
        // jak "\n", "\t" i " ":
        answer = answerOrig;
        answer = answer.replace(" ","").replace("\n","").replace("\t","");
        abbrev = abbrev.replace(" ","").replace("\n","").replace("\t","");
        // The answer must not just repeat the abbreviation, ignoring case and whitespace. For
        // example, "M S" against "ms" is rejected.
        if (answer.toLowerCase().equals(abbrev.toLowerCase())) {
            retValue = false;
        }
        return retValue;
    }


    /*
    metoda pomocnicza zwiększająca lokalnie licznik odmów; opcjonalnie zleca załadowanie kolejnych
    danych do zapytania
     */
    public void incrementLocalRefusalsCounter(String abbrevName, boolean startAnotherDataLoad) {
        // The local DAO is used by the worker thread as well, so every access goes through this
        // guard.
        synchronized (this.firebaseLocalDAOGuard) {
            this.firebaseLocalDAO.incrementAbbrevRefusals(abbrevName);
        }

        // The three storage fields are cleared before the activity observer is notified, so the
        // next load starts from an empty ask state. This path needs a "BaseBrowserActivity"
        // observer to be registered.
        if (startAnotherDataLoad) {
            synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
                UnknownAbbrevsStorage.getInstance().abbrevToAskFor = "";
            }
            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
            }
            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                UnknownAbbrevsStorage.getInstance().wasAskingPopupShown = false;
            }
            this.observers.get("BaseBrowserActivity").onAskingDataLoadRequest();
        }


    }


    /*
    metoda uruchamia wybór skrótu, o który należy zapytać; wywołanie jest ignorowane, jeśli
    poprzednie wywołanie jeszcze się nie zakończyło
     */
    public void loadDataForUnknownAbbrevAsk() {
        Log.d("Problem45","Wywolanie loadDataForUnknownAbbrevAsk");
        boolean ignoreMethodCall = false;

        // The check and the latch replacement happen under one guard, so two callers cannot both
        // find the latch finished and start two worker threads.
        synchronized (this.loadAbbWholeMethodLatchGuard) {
            if (this.loadAbbWholeMethodLatch != null) {
                if (this.loadAbbWholeMethodLatch.getCount() > 0) {
                    ignoreMethodCall = true;
                } else {
                    this.loadAbbWholeMethodLatch = new CountDownLatch(1);
                }
            } else {
                this.loadAbbWholeMethodLatch = new CountDownLatch(1);
            }
        }

        if (! ignoreMethodCall) {
            loadDataForUnknownAbbrevAsk(null);
        } else {
            Log.d("Problem45", "Zignorowanie");
        }
    }


    /**
     * The parameter only tells this overload apart from the public entry point. Calling it
     * directly skips the re-entry check and needs loadAbbWholeMethodLatch to be non-null, or the
     * final countdown fails.
     */
    public void loadDataForUnknownAbbrevAsk(Object nothing) {
        // właściwa praca wykonywana jest na osobnym wątku
        new Thread(new Runnable() {
            @Override
            public void run() {
                /*
                Krok A. - oczekiwanie na zakończenie konstruktora.
                 */

                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null) {
                        if (constructWholeMethodLatch.getCount() > 0) {
                            try {
                                Log.d("Problem45","Czekam na wykonanie sie konstruktora");
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                loadAbbRepeatAbbrevChoose = false;
                loadAbbRepeatCounter = 0;  // liczba prób wyboru skrótu
                loadAbbIsNewStyle = false;
                boolean loadAbbRedirectToAnswerChoose = false;
                // Each pass picks one candidate. At most 7 passes run (loadAbbRepeatCounter counts
                // 0 to 6), and a pass that redirects to answer rating does not raise the counter.
                do {
                    /*
                    Krok B. - wybór kandydata z lokalnej bazy danych i pobranie jego klucza.
                     */
                    synchronized (firebaseLocalDAOGuard) {
                        loadAbbAbbrevName = firebaseLocalDAO.getAbbrevAskCandidate();
                        loadAbbAbbrevNodeKey = firebaseLocalDAO.getAbbrevNodeKey(loadAbbAbbrevName);
                    }
                    Log.d("Problem45", "Wybrano lokalnego kandydata");
                    /*
                    Krok C. - sprawdzenie, czy skrót zawiera znaki specjalne (nowy styl).
                     */
                    loadAbbContainsSignsLatch = new CountDownLatch(1);
                    containsSigns(loadAbbAbbrevName, new ContainsSignsCallback() {
                        @Override
                        public void onComplete(boolean containsSigns) {
                            loadAbbIsNewStyle = containsSigns;
                            loadAbbContainsSignsLatch.countDown();
                        }
                    });
                    try {
                        loadAbbContainsSignsLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    /*
                    Krok D. - specjalna wartość kandydata przekierowuje do ładowania danych
                    do oceny odpowiedzi.
                     */
                    if (loadAbbAbbrevName.equals("kfj&64H83)8&32#*,9*7")) {
                        loadAbbRepeatAbbrevChoose = false;
                        synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
                            UnknownAbbrevsStorage.getInstance().abbrevToAskFor = "";
                        }
                        boolean isIpixUserValue;
                        synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard) {
                            isIpixUserValue = UnknownAbbrevsStorage.getInstance().isIpixUser == 1;
                        }

                        loadAbbRedirectToAnswerChoose = true;
                        loadDataForAnswerRate(isIpixUserValue);
                    } else {
                        loadAbbRepeatExcludeOwn = false;
                        // Runs at most twice per candidate. The first check includes the user's
                        // own entry; a permission denial sets loadAbbRepeatExcludeOwn and repeats
                        // the check without it.
                        do {
                            /*
                            Krok E. - sprawdzenie stanu skrótu w bazie centralnej; przy odmowie
                            dostępu sprawdzenie powtarzane jest z wykluczeniem własnego wpisu.
                             */
                            loadAbbAbbrevCheckLatch = new CountDownLatch(1);
                            // New-style abbreviations, which contain special signs, are looked up
                            // by node key. Others are looked up by name.
                            checkDataStateWithHttp("UnknownAbbrevCheck", (loadAbbIsNewStyle) ?
                                            loadAbbAbbrevNodeKey : loadAbbAbbrevName, loadAbbIsNewStyle,
                                    loadAbbRepeatExcludeOwn, new CheckDataStateCallback() {
                                        @Override
                                        public void writeSuccess() {
                                            // A success that comes only on the excluding retry
                                            // still rejects this candidate and forces another
                                            // choice. Only a success on the first check publishes
                                            // it as abbrevToAskFor.
                                            if (loadAbbRepeatExcludeOwn) {
                                                loadAbbRepeatExcludeOwn = false;
                                                loadAbbRepeatAbbrevChoose = true;
                                            } else {
                                                loadAbbRepeatAbbrevChoose = false;
                                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                                    UnknownAbbrevsStorage.getInstance().
                                                            currentlyLoadingForUnknownAbbrevAsk = false;
                                                }
                                                synchronized (UnknownAbbrevsStorage.getInstance().abbrevToAskForGuard) {
                                                    UnknownAbbrevsStorage.getInstance().abbrevToAskFor =
                                                            loadAbbAbbrevName;
                                                }
                                            }
                                            loadAbbAbbrevCheckLatch.countDown();
                                        }

                                        @Override
                                        public void onPermissionDenied() {
                                            // On any denial the candidate is deleted locally and a
                                            // new choice is forced. On the second denial its
                                            // timestamp entry is also removed, unless the key is
                                            // null or one of the two marker keys.
                                            loadAbbRepeatAbbrevChoose = true;
                                            synchronized (firebaseLocalDAOGuard) {
                                                // usunięcie skrótu z lokalnej bazy kandydatów
                                                firebaseLocalDAO.deleteAbbrev(loadAbbAbbrevName);
                                            }
                                            if (loadAbbRepeatExcludeOwn) {
                                                // drugie sprawdzenie (z wykluczeniem własnego wpisu)
                                                // również się nie powiodło
                                                if ((loadAbbAbbrevNodeKey == null) ||
                                                        (loadAbbAbbrevNodeKey.equals("qr$we8&83#7@8")) ||
                                                        (loadAbbAbbrevNodeKey.equals("efha7^K#cjD$S*6"))) {

                                } else {
                                                    removeItemFromAbbrevsTimestamps(loadAbbAbbrevNodeKey);
                                }

                                            loadAbbRepeatExcludeOwn = false;

                                            } else {
                                loadAbbRepeatExcludeOwn = true;  // ponowne sprawdzenie z
                                // wykluczeniem własnego wpisu
                                            }
                                            loadAbbAbbrevCheckLatch.countDown();
                                        }

                                        @Override
                                        public void onConnectionProblem() {
                                            // A connection problem moves on to another candidate.
                                            // This still uses up one of the 7 passes.
                                            loadAbbRepeatAbbrevChoose = true;
                                            loadAbbAbbrevCheckLatch.countDown();
                                        }
                                    }
                            );
                            try {
                                loadAbbAbbrevCheckLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (loadAbbRepeatExcludeOwn);
                        loadAbbRepeatCounter++;

                    }
                } while (loadAbbRepeatAbbrevChoose && (loadAbbRepeatCounter < 7));
                // All 7 passes failed, so the loading flag is cleared here. Otherwise it would
                // stay set, because only a successful check clears it.
                if ((loadAbbRepeatAbbrevChoose) &&
                        (loadAbbRepeatCounter >= 7) &&
                        (! loadAbbRedirectToAnswerChoose)) {
                    // wyczerpano liczbę prób
                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                    }
                }

                // Releasing this latch is what lets the next loadDataForUnknownAbbrevAsk call run.
                // It is counted down once every path through the loops has finished; a call
                // arriving earlier is dropped, not queued.
                if (loadAbbWholeMethodLatch.getCount() > 0) {
                    loadAbbWholeMethodLatch.countDown();
                }
            }
        }).start();
    }

    public void loadDataForAnswerRate(boolean loadAnsIsIpixUser) {
        // wywołanie jest ignorowane, jeśli poprzednie wywołanie jeszcze się nie zakończyło
        boolean ignoreMethodCall = false;

        // The nested call is made while the guard is still held, so a concurrent caller cannot
        // slip in between the latch check and the start of loading.
        synchronized (this.loadAnsWholeMethodLatchGuard) {
            if (this.loadAnsWholeMethodLatch != null) {
                if (this.loadAnsWholeMethodLatch.getCount() > 0) {
                    ignoreMethodCall = true;
                } else {
                    this.loadAnsWholeMethodLatch = new CountDownLatch(1);
                }
            } else {
                this.loadAnsWholeMethodLatch = new CountDownLatch(1);
            }

            if (! ignoreMethodCall) {
                this.loadDataForAnswerRate(loadAnsIsIpixUser, null);
            }
        }
    }

	public void loadDataForAnswerRate(boolean loadAnsIsIpixUser, Object nothing){
		// Runs the whole answer-choosing loop on its own thread, because each step below blocks on
		// a CountDownLatch until a Firebase or HTTP callback counts it down.
		// loadAnsWholeMethodLatch must be set before this is called, since it is counted down at
		// the end without a null check.
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Waits until the construction latch reaches zero, so firebaseLocalDAO and
						// the other construct-time state are ready before the loop reads them. If
						// the latch is null or already at zero, there is no wait.
						synchronized (constructWholeMethodLatchGuard){
							if(constructWholeMethodLatch != null && constructWholeMethodLatch.getCount()>0){
								try {
									constructWholeMethodLatch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}				
						}
						// listener that reads the AnswerContent node
						loadAnsAnswerContentListener = new ValueEventListener() {

							@Override
							public void onDataChange(DataSnapshot dataSnapshot) {
								// The callback work moves to a fresh thread so the Firebase
								// callback thread never blocks on the guards below.
								new Thread( new Runnable() {
                                    @Override
                                    public void run() {
                                        // Switches the timeout thread off under the same guard it
                                        // checks, so a reply that arrives in time can never also
                                        // be flagged as a timeout.
                                        synchronized (loadAnsListenersTimeoutGuard){
                                            loadAnsAnswerContentListenerTimeoutThread.turnedOff=true;
                                        }
                                        synchronized (loadAnsSafetyListenerGuard){
                                            if (dataSnapshot!=null){
                                                if (dataSnapshot.exists()){
                                                    loadAnsAnswerContent=(String) dataSnapshot.getValue();
                                                } else {
                                                    // A missing node and a null snapshot store the same
                                                    // marker string. The result check further down
                                                    // treats that marker like a read failure.
                                                    loadAnsAnswerContent="efha7^K#cjD$S*6";
                                                }
                                            } else {
                                                loadAnsAnswerContent="efha7^K#cjD$S*6";
                                            }
                                        }
                                        // The latch may already be at zero if the timeout thread
                                        // counted it down first. The check keeps the count from
                                        // being decremented twice.
                                        if (loadAnsAnswerContentListenerLatch.getCount()>0) {
                                            loadAnsAnswerContentListenerLatch.countDown();
                                        }
                                    }
                                }).start();
							}

							@Override
							public void onCancelled(DatabaseError databaseError) {
								new Thread( new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (loadAnsSafetyListenerGuard){
                                            // A cancelled read stores a different marker string
                                            // from a missing node. Both markers lead to the same
                                            // handling in the result check below.
                                            loadAnsAnswerContent="qr$we8&83#7@8";
                                        }
                                        if (loadAnsAnswerContentListenerLatch.getCount()>0) {
                                            loadAnsAnswerContentListenerLatch.countDown();
                                        }
                                    }
                                }).start();
							}
						};
						// Resets the retry state each time the method is called. The loop below
						// runs at most 7 passes, because loadAnsRepeatCounter stops it at 7.
						loadAnsRepeatAnswerChoose = false;
						loadAnsRepeatCounter = 0;
                        loadAnsIsNewStyle=false;
						do{
                            // Cleared on every pass, so the result block only runs when this pass
                            // actually started an AnswerContent read.
                            loadAnsAnswerContentListenerFired=false;
							synchronized (firebaseLocalDAOGuard){
								if (loadAnsIsIpixUser){
									synchronized (firebaseLocalDAOGuard){
										loadAnsSyncAbbrevName = firebaseLocalDAO.getSyncCandAskCandidate();
                                        loadAnsSyncAbbrevAbbrevNodeKey = firebaseLocalDAO.getSyncCandNodeKey(loadAnsSyncAbbrevName);
									}
									// Find out whether the sync candidate uses the new style (node keys)
                                    loadAnsContainsSignsLatch=new CountDownLatch(1);
                                    containsSigns(loadAnsSyncAbbrevName, new ContainsSignsCallback() {
                                        @Override
                                        public void onComplete(boolean containsSignsBoolean) {
                                            loadAnsIsNewStyle=containsSignsBoolean;
                                            loadAnsContainsSignsLatch.countDown();
                                        }
                                    });
                                    try {
                                        loadAnsContainsSignsLatch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

									// Decide whether the AnswerAskCandidate is needed
                                    // or the sync candidate is used
                                    loadAnsAbbrevName=null;
                                    loadAnsAbbrevNodeKey=null;
									// When the sync candidate equals this marker string, the
									// answer-ask candidate is used in its place. The sync fields
									// are then nulled, so exactly one of the two names stays
									// non-null.
									if (loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7") ){
										synchronized (firebaseLocalDAOGuard){
											loadAnsAbbrevName = firebaseLocalDAO.getAnswerAskCandidate();
                                            loadAnsAbbrevNodeKey = firebaseLocalDAO.getAnswerNodeKey(loadAnsAbbrevName);
										}
                                        loadAnsContainsSignsLatch=new CountDownLatch(1);
                                        containsSigns(loadAnsAbbrevName, new ContainsSignsCallback() {
                                            @Override
                                            public void onComplete(boolean containsSignsBoolean) {
                                                loadAnsIsNewStyle=containsSignsBoolean;
                                                loadAnsContainsSignsLatch.countDown();
                                            }
                                        });
                                        try {
                                            loadAnsContainsSignsLatch.await();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // The branches below choose by which of the names is null.
										loadAnsSyncAbbrevName=null;
                                        loadAnsSyncAbbrevAbbrevNodeKey=null;
									}
									
								} else {
									synchronized (firebaseLocalDAOGuard){
										loadAnsAbbrevName = firebaseLocalDAO.getAnswerAskCandidate();
                                        loadAnsAbbrevNodeKey = firebaseLocalDAO.getAnswerNodeKey(loadAnsAbbrevName);
									}
                                    loadAnsContainsSignsLatch=new CountDownLatch(1);
                                    containsSigns(loadAnsAbbrevName, new ContainsSignsCallback() {
                                        @Override
                                        public void onComplete(boolean containsSignsBoolean) {
                                            loadAnsIsNewStyle=containsSignsBoolean;
                                            loadAnsContainsSignsLatch.countDown();
                                        }
                                    });

                                    try {
                                        loadAnsContainsSignsLatch.await();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // No sync candidate is used here.
                                    loadAnsSyncAbbrevName=null;
                                    loadAnsSyncAbbrevAbbrevNodeKey=null;
								}
							}
							// Each pass gets a fresh timeout flag, so a timeout from an earlier
							// pass cannot carry into this one.
							synchronized (loadAnsListenersTimeoutGuard) {
								loadAnsListenersTimeout = new ListenerTimeoutFlag();
							}
							loadAnsAddMap=new HashMap<>();
							// Each name is null or the DAO's "nothing found" value when the DAO has no
							// candidate of that kind. With neither, the loading state is cleared and
							// no retry happens.
							if((loadAnsSyncAbbrevName==null || loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7")) &&
									(loadAnsAbbrevName==null || loadAnsAbbrevName.equals("kfj&64H83)8&32#*,9*7"))){
								// nothing to ask for, stop without retrying
								synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
									UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk=false;
								}
								synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard){
									UnknownAbbrevsStorage.getInstance().answerToAskFor=null;
								}
								loadAnsRepeatAnswerChoose = false;
							} else if (loadAnsSyncAbbrevName==null &&
									!loadAnsAbbrevName.equals("kfj&64H83)8&32#*,9*7")){
								loadAnsRepeatExcludeOwn=false;
								// The inner loop repeats only while loadAnsRepeatExcludeOwn is
								// true. That happens after a first permission denial, which
								// retries the check with exclusion of own entries switched on.
								do {
									loadAnsAnswerCheckLatch=new CountDownLatch(1);
									// New-style entries are addressed by node key and old-style
									// entries by name, so the id passed follows loadAnsIsNewStyle.
									checkDataStateWithHttp("AnswerRateCheck" , loadAnsIsNewStyle? loadAnsAbbrevNodeKey : loadAnsAbbrevName, loadAnsIsNewStyle, loadAnsRepeatExcludeOwn, new CheckDataStateCallback() {
										@Override
										public void writeSuccess() {
											// A success during an exclude-own retry does not read
											// content. It only requests a fresh outer pass, so a
											// new candidate gets chosen.
											if (loadAnsRepeatExcludeOwn==true){
												loadAnsRepeatExcludeOwn = false;
												loadAnsRepeatAnswerChoose=true;
											} else {
												// we have the content to askFor
                                                if(!loadAnsIsNewStyle) {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    // The timeout thread is built before the listener is
                                                    // attached and started after it. This way the
                                                    // timeout window covers the Firebase read.
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsAbbrevName).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                } else {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsAbbrevNodeKey).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                }
                                                // Marks that a read was started, so the result block
                                                // below waits for it and evaluates it.
                                                loadAnsAnswerContentListenerFired=true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onPermissionDenied() {
											loadAnsRepeatAnswerChoose = true;
											synchronized (firebaseLocalDAOGuard){
												// A denied candidate is deleted locally before any
												// retry, so the next pass does not choose it again.
												firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
											}
											// we will repeat unless we already had a try
											if(loadAnsRepeatExcludeOwn==true){
												// drop the key from the answer timestamps
												if (loadAnsAbbrevNodeKey!=null && !loadAnsAbbrevNodeKey.equals("qr$we8&83#7@8") && !loadAnsAbbrevNodeKey.equals("efha7^K#cjD$S*6") ) {
													removeItemFromAnswersTimestamps(loadAnsAbbrevNodeKey);
												}
												loadAnsRepeatExcludeOwn = false;
											} else {
												loadAnsRepeatExcludeOwn = true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onConnectionProblem() {
										    // repeat on connection problem
											loadAnsRepeatAnswerChoose = true;
											loadAnsAnswerCheckLatch.countDown();
										}
									});
									try {
										loadAnsAnswerCheckLatch.await();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} while (loadAnsRepeatExcludeOwn);
							} else if (loadAnsAbbrevName==null &&
									!loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7") ){
								loadAnsRepeatExcludeOwn=false;
								do{
									loadAnsAnswerCheckLatch=new CountDownLatch(1);
									// Mirrors the answer branch above, but uses the sync
									// candidate's name and node key and the SyncCandRateCheck
									// check type.
									checkDataStateWithHttp("SyncCandRateCheck" , loadAnsIsNewStyle? loadAnsSyncAbbrevAbbrevNodeKey : loadAnsSyncAbbrevName, loadAnsIsNewStyle, loadAnsRepeatExcludeOwn, new CheckDataStateCallback() {
										@Override
										public void writeSuccess() {
											if (loadAnsRepeatExcludeOwn==true){
												loadAnsRepeatExcludeOwn = false;
												loadAnsRepeatAnswerChoose=true;
											} else {
												// we have the content to askFor
                                                if(!loadAnsIsNewStyle) {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsSyncAbbrevName).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                } else {
                                                    loadAnsAnswerContentListenerLatch=new CountDownLatch(1);
                                                    loadAnsAnswerContentListenerTimeoutThread=new ListenerTimeoutThread(loadAnsListenersTimeout, loadAnsListenersTimeoutGuard, loadAnsAnswerContentListenerLatch);
                                                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadAnsSyncAbbrevAbbrevNodeKey).child("AnswerContent").addListenerForSingleValueEvent(loadAnsAnswerContentListener);
                                                    loadAnsAnswerContentListenerTimeoutThread.start();
                                                }
                                                loadAnsAnswerContentListenerFired=true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onPermissionDenied() {
											// On denial this branch deletes and checks
											// loadAnsAbbrevName, which is null in this branch.
											synchronized (firebaseLocalDAOGuard){
												firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
											}
											loadAnsRepeatAnswerChoose = true;
											// we will repeat unless we already had a try
											if(loadAnsRepeatExcludeOwn==true){
												// drop the key from the answer timestamps
												if (loadAnsAbbrevNodeKey!=null && !loadAnsAbbrevNodeKey.equals("qr$we8&83#7@8") && !loadAnsAbbrevNodeKey.equals("efha7^K#cjD$S*6") ) {
													removeItemFromAnswersTimestamps(loadAnsAbbrevNodeKey);
												}
												loadAnsRepeatExcludeOwn = false;
											} else {
												// On the first denial, loadAnsAddMap is filled with
												// the exclude-own path and a server timestamp, split
												// into new and old style. Within this method the map
												// is only built, never written.
												loadAnsAddMap=new HashMap<String, Object>();
                                                if (loadAnsIsNewStyle) {
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/NewStyle/ExcludeOwn/AbbrevName", loadAnsSyncAbbrevAbbrevNodeKey);
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/NewStyle/ExcludeOwn/Timestamp", ServerValue.TIMESTAMP);
                                                } else {
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/OldStyle/ExcludeOwn/AbbrevName", loadAnsSyncAbbrevName);
                                                    loadAnsAddMap.put("Users/"+UserID+"/SyncCandRateCheck/OldStyle/ExcludeOwn/Timestamp", ServerValue.TIMESTAMP);
                                                }
												loadAnsRepeatExcludeOwn=true;
											}
											loadAnsAnswerCheckLatch.countDown();
										}

										@Override
										public void onConnectionProblem() {
											loadAnsRepeatAnswerChoose = true;
											loadAnsAnswerCheckLatch.countDown();
										}
									});
									try {
										loadAnsAnswerCheckLatch.await();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} while (loadAnsRepeatExcludeOwn);
							}

							// Blocks until the content read replies or the 10 s timeout fires. The
							// latch field can still hold the one from an earlier pass, which has
							// already reached zero, and then this returns at once.
							if(loadAnsAnswerContentListenerLatch!=null){
                                try {
                                    loadAnsAnswerContentListenerLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
							}

									// Work with AnswerContent
                            boolean timeoutFlag=false;
                            // The flag is read under the timeout guard, the same guard under which
                            // the timeout thread sets it.
                            synchronized (loadAnsListenersTimeoutGuard){
                                timeoutFlag=loadAnsListenersTimeout.getFlag();
                            }

                            if(loadAnsAnswerContentListenerFired) {
                                // A timeout ends the loop with no retry, and the stored answer is
                                // cleared.
                                if (timeoutFlag) {
                                    // we had a net-timeout here
                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                    }
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                    }
                                    loadAnsRepeatAnswerChoose = false;
                                } else if (loadAnsAnswerContent == null) {
                                    // no content was loaded, try again
                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                    }
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                    }
                                    loadAnsRepeatAnswerChoose = true;
                                } else if (loadAnsAnswerContent.equals("qr$we8&83#7@8") || loadAnsAnswerContent.equals("efha7^K#cjD$S*6")) {
                                    // the answer content is missing or could not be read
                                    synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                        UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                    }
                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                    }
                                    synchronized (firebaseLocalDAOGuard){
                                        firebaseLocalDAO.deleteAnswer(loadAnsAbbrevName);
                                    }

                                    loadAnsRepeatAnswerChoose=true;
                                } else {
                                    // The same null and marker test as the check branches decides
                                    // whether the content belongs to the answer-ask candidate or
                                    // to the sync candidate.
                                    if (loadAnsSyncAbbrevName == null && !loadAnsAbbrevName.equals("kfj&64H83)8&32#*,9*7")) {
                                        // we have the AnswerContent of the AnswerAskCandidate
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = new HashMap<>();
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AbbrevName", loadAnsAbbrevName);
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AnswerContent", loadAnsAnswerContent);
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                        }
                                        loadAnsRepeatAnswerChoose = false;
                                    } else if (loadAnsAbbrevName == null && !loadAnsSyncAbbrevName.equals("kfj&64H83)8&32#*,9*7")) {
                                        // we have the AnswerContent of the SyncCandCandidate
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard) {
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = new HashMap<>();
                                            // The "FromSyncCand" entry is what tells a consumer
                                            // that the answer came from the sync candidate. Only
                                            // the key's presence is set here; its value is "0".
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("FromSyncCand", "0");
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AbbrevName", loadAnsSyncAbbrevName);
                                            UnknownAbbrevsStorage.getInstance().answerToAskFor.put("AnswerContent", loadAnsAnswerContent);
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard) {
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk = false;
                                        }
                                        loadAnsRepeatAnswerChoose = false;
                                    }
                                }
                            }
							// Counts every pass, whatever its outcome. With the limit of 7, a
							// seventh pass that still wants a repeat ends the loop.
							loadAnsRepeatCounter++;
						} while (loadAnsRepeatAnswerChoose && (loadAnsRepeatCounter < 7));

						// Once the retry budget is used up, the loading flag is cleared, but
						// answerToAskFor is left as the last pass set it.
						if (loadAnsRepeatAnswerChoose && (loadAnsRepeatCounter >= 7)){
							// gave up after too many tries
							synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
								UnknownAbbrevsStorage.getInstance().currentlyLoadingForUnknownAbbrevAsk=false;
							}
						}
						// Tells any waiter that the whole method is done. The count check avoids
						// going below zero when the latch is reused.
						if(loadAnsWholeMethodLatch.getCount()>0){
							loadAnsWholeMethodLatch.countDown();
						}
					}
				}
				).start();
	}

	/**
	 * Overload that passes false as the third argument.
	 */
	public void loadDataForNewAnswerCheck(boolean notifyPresent, String ownAbbrev) {
	    loadDataForNewAnswerCheck(notifyPresent, ownAbbrev, false);
    }

    /**
     * Loads the answer for the abbreviation the user asked to be notified about, on a background
     * thread, and publishes it to UnknownAbbrevsStorage. Steps: read or take the notify
     * abbreviation, decide its style with containsSigns, resolve the node key for the new style,
     * run checkDataStateWithHttp for NotifyAnswerCheck, then read AnswerContent. Every read waits
     * on a latch, and its watchdog can end the wait early. When notifyPresent is true, ownAbbrev
     * is used as the abbreviation and the Users/<UserID>/Notify read is skipped. Runs are
     * serialized: only one body runs at a time.
     */
    public void loadDataForNewAnswerCheck(final boolean notifyPresent, final String ownAbbrev, final boolean callFromConstructor){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A run started from the constructor skips this wait. Waiting here would block it
                // on its own constructor latch.
                if (!callFromConstructor){
                    // The await happens while the monitor is held, so other non-constructor
                    // callers queue on the monitor until the constructor work releases the latch.
                    synchronized (constructWholeMethodLatchGuard){
                        if (constructWholeMethodLatch != null){
                            if (constructWholeMethodLatch.getCount() > 0){
                                try {
                                    constructWholeMethodLatch.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Waits for the previous run to count down its whole-method latch, then installs a
                // fresh one. The guard is held across both steps, so two runs cannot both see a
                // finished latch and start together. The new latch is released only at the end of
                // this run.
                synchronized (loadNewAnsWholeMethodLatchGuard){
                    if (loadNewAnsWholeMethodLatch != null) {
                        if (loadNewAnsWholeMethodLatch.getCount() > 0) {
                            try {
                                loadNewAnsWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    loadNewAnsWholeMethodLatch = new CountDownLatch(1);
                }

                // Listener callbacks hand off to a new thread. Firebase delivers callbacks on the
                // Android main thread, and the handlers block on latches and monitors, which must
                // not happen there.
                loadNewAnsAnswerContentListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    // A missing or empty AnswerContent gets the not-found marker.
                                    // A cancelled read gets the other marker. The final check
                                    // treats null and both markers as "no answer".
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            loadNewAnsAnswerContent = (String) dataSnapshot.getValue();
                                        }
                                        else {
                                            loadNewAnsAnswerContent = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsAnswerContent = "efha7^K#cjD$S*6";
                                    }
                                    // This flag is what makes the end of the run publish anything.
                                    // A read that never completes leaves it false, so nothing is
                                    // written to storage.
                                    loadNewAnsAnswerContentListenerFired = true;
                                    // countDown on a latch already at zero does nothing. The count
                                    // check only keeps a late callback from touching a latch that
                                    // is already released.
                                    if (loadNewAnsAnswerContentLatch.getCount() > 0){
                                        loadNewAnsAnswerContentLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsAnswerContent = "qr$we8&83#7@8";
                                    loadNewAnsAnswerContentListenerFired = true;
                                    if (loadNewAnsAnswerContentLatch.getCount() > 0){
                                        loadNewAnsAnswerContentLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Handles a timestamps query result. It picks a node key, then starts the
                // AnswerContent read for it, or falls back to the synonym keys. The AnswerContent
                // latch is created here only when a read is started.
                loadNewAnsAnswersTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Switches off this read's watchdog before the longer work under
                                // loadNewAnsListenersGuard, so a slow handler is not counted as a
                                // timeout.
                                synchronized (loadNewAnsListenersTimeoutGuard){
                                    loadNewAnsAnswersTimestampsListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            // The snapshot value has no fixed type. Keyed children
                                            // come back as a map. Children with sequential integer
                                            // keys come back as a list. A leaf comes back as
                                            // neither, so both casts fail and whichType stays -1.
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!(map.isEmpty())){
                                                            // Every entry overwrites the key, so the last key in
                                                            // map iteration order wins. With a single child
                                                            // there is only one key to pick.
                                                            for (Map.Entry<String,String> set : map.entrySet()) {
                                                                loadNewAnsAnswerNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        // Only a list of size 1 or 2 sets a key: it becomes
                                                        // the last index, "0" or "1". Any other size leaves
                                                        // the field at its earlier value, which may be null
                                                        // or left over from a previous run.
                                                        if (list.size() == 1){
                                                            loadNewAnsAnswerNodeKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsAnswerNodeKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    // A leaf value uses the snapshot's own key as the
                                                    // node key.
                                                    loadNewAnsAnswerNodeKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsAnswerNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    boolean timeoutFlag;
                                    // Reads the timeout flag under its guard. After a timeout
                                    // nothing new is started, but the timestamps latch below is
                                    // still released.
                                    synchronized (loadNewAnsListenersTimeoutGuard){
                                        timeoutFlag = loadNewAnsListenersTimeout.getFlag();
                                    }
                                    // Order of lookup: first this listener's own key; if it is the
                                    // not-found marker, the synonym canonical key; then the
                                    // synonym abbreviation key. Each fallback skips both markers.
                                    if (!timeoutFlag){
                                        if (!loadNewAnsAnswerNodeKey.equals("efha7^K#cjD$S*6")){
                                            loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs")
                                                    .child(loadNewAnsAnswerNodeKey).child("AnswerContent")
                                                    .addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        else {
                                            // Blocks until both synonym listeners have stored
                                            // their keys. It holds loadNewAnsListenersGuard while
                                            // blocking, and the synonym handlers need that same
                                            // monitor.
                                            try {
                                                loadNewAnsSynCanTimestampsLatch.await();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                loadNewAnsSynAbbTimestampsLatch.await();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (!loadNewAnsSynCanNodeKey.equals("qr$we8&83#7@8") && !loadNewAnsSynCanNodeKey.equals("efha7^K#cjD$S*6")) {
                                                loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                                loadNewAnsAnswerContentListenerTimeoutThread =
                                                        new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs")
                                                        .child(loadNewAnsSynCanNodeKey).child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                                loadNewAnsAnswerContentListenerTimeoutThread.start();
                                            }
                                            else if (!loadNewAnsSynAbbNodeKey.equals("qr$we8&83#7@8") && !loadNewAnsSynAbbNodeKey.equals("efha7^K#cjD$S*6")) {
                                                loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                                loadNewAnsAnswerContentListenerTimeoutThread =
                                                        new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs")
                                                        .child(loadNewAnsSynAbbNodeKey).child("AnswerContent")
                                                        .addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                                loadNewAnsAnswerContentListenerTimeoutThread.start();
                                            }
                                        }
                                    }
                                    // Released last, after the follow-up AnswerContent read is
                                    // already registered, so a waiter also finds the content latch
                                    // in place.
                                    if (loadNewAnsAnswersTimestampsLatch.getCount() > 0){
                                        loadNewAnsAnswersTimestampsLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsAnswerNodeKey = "qr$we8&83#7@8";
                                    if (loadNewAnsAnswersTimestampsLatch.getCount() > 0){
                                        loadNewAnsAnswersTimestampsLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Same key resolution as the timestamps listener, stored as the synonym canonical
                // key. The only follow-up is releasing its latch, which the timestamps fallback
                // waits on.
                loadNewAnsSynCanTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!(map.isEmpty())){
                                                            for (Map.Entry<String,String> set : map.entrySet()) {
                                                                loadNewAnsSynCanNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        if (list.size() == 1){
                                                            loadNewAnsSynCanNodeKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsSynCanNodeKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    loadNewAnsSynCanNodeKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsSynCanNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (loadNewAnsSynCanTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynCanTimestampsLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsSynCanNodeKey = "qr$we8&83#7@8";
                                    if (loadNewAnsSynCanTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynCanTimestampsLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Same key resolution again, stored as the synonym abbreviation key. It is the
                // last fallback for the answer node.
                loadNewAnsSynAbbTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!(map.isEmpty())){
                                                            for (Map.Entry<String,String> set : map.entrySet()) {
                                                                loadNewAnsSynAbbNodeKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        if (list.size() == 1){
                                                            loadNewAnsSynAbbNodeKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsSynAbbNodeKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    loadNewAnsSynAbbNodeKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsSynAbbNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    if (loadNewAnsSynAbbTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynAbbTimestampsLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsSynAbbNodeKey = "qr$we8&83#7@8";
                                    if (loadNewAnsSynAbbTimestampsLatch.getCount() > 0){
                                        loadNewAnsSynAbbTimestampsLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Reads Users/<UserID>/Notify. If present, it also decides the style before
                // releasing the latch, so the loading thread sees both values together.
                loadNewAnsNotifyNodeListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                            if (dataSnapshot != null){
                                                if (dataSnapshot.exists()){
                                                    loadNewAnsNotifyNode = (String) dataSnapshot.getValue();
                                                    //determine style
                                                    loadNewAnsContainsSignsLatch = new CountDownLatch(1);
                                                    FirebaseDBHelper.this.containsSigns(loadNewAnsNotifyNode, new ContainsSignsCallback() {
                                                        @Override
                                                        public void onComplete(boolean c) {
                                                            loadNewAnsIsNewStyle = c;
                                                            loadNewAnsContainsSignsLatch.countDown();
                                                        }
                                                    });
                                                    try {
                                                        loadNewAnsContainsSignsLatch.await();
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                else {
                                                    loadNewAnsNotifyNode = "efha7^K#cjD$S*6";
                                                }
                                            }
                                            else {
                                                loadNewAnsNotifyNode = "efha7^K#cjD$S*6";
                                            }
                                    if (loadNewAnsNotifyNodeLatch.getCount() > 0){
                                        loadNewAnsNotifyNodeLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    // On cancel the cancel marker is stored. The check after the
                                    // notify wait treats it like a missing node.
                                    loadNewAnsNotifyNode = "qr$we8&83#7@8";
                                    if (loadNewAnsNotifyNodeLatch.getCount() > 0){
                                        loadNewAnsNotifyNodeLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Resolves the AbbrevKeyMap entry whose value equals the notify abbreviation. The
                // query filters by value, so the map normally holds the matching key or keys, and
                // the last one iterated wins.
                loadNewAnsAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadNewAnsListenersGuard){
                                    if (dataSnapshot != null){
                                        if (dataSnapshot.exists()){
                                            int whichType = -1;
                                            HashMap<String, String> map = null;
                                            List<String> list = null;
                                            try{
                                                map = (HashMap<String, String>)dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException e1){
                                                try {
                                                    list = (ArrayList<String>)dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException e2){
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType){
                                                case 0:{
                                                    if (map != null){
                                                        if (!map.isEmpty()) {
                                                            for (Map.Entry<String, String> set : map.entrySet()) {
                                                                loadNewAnsAbbrevKey = set.getKey();
                                                            }
                                                        }
                                                        else {
                                                            loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                case 1:{
                                                    list = (List<String>)dataSnapshot.getValue();
                                                    if (list != null){
                                                        if (list.size() == 1){
                                                            loadNewAnsAbbrevKey = "0";
                                                        }
                                                        else if (list.size() == 2){
                                                            loadNewAnsAbbrevKey = "1";
                                                        }
                                                    }
                                                    else {
                                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                                    }
                                                }
                                                break;
                                                default:{
                                                    loadNewAnsAbbrevKey = dataSnapshot.getKey();
                                                }
                                                break;
                                            }
                                        }
                                        else {
                                            loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                        }
                                    }
                                    else {
                                        loadNewAnsAbbrevKey = "efha7^K#cjD$S*6";
                                    }
                                    if (loadNewAnsAbbrevKeyMapListenerLatch.getCount() > 0){
                                        loadNewAnsAbbrevKeyMapListenerLatch.countDown();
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
                                synchronized (loadNewAnsListenersGuard){
                                    loadNewAnsAbbrevKey = "qr$we8&83#7@8";
                                    if (loadNewAnsAbbrevKeyMapListenerLatch.getCount() > 0){
                                        loadNewAnsAbbrevKeyMapListenerLatch.countDown();
                                    }
                                }
                            }
                        }).start();
                    }
                };

                // Starts non-null. Later branches set it to null to mean "do not write", while an
                // empty map means no style branch added anything.
                Map<String, Object> addMap = new HashMap<>();

                // Each run gets a fresh timeout flag, so a timeout from an earlier run does not
                // leak in. All watchdogs created below share this new flag.
                synchronized (loadNewAnsListenersTimeoutGuard) {
                    loadNewAnsListenersTimeout = new ListenerTimeoutFlag();
                }

                // Reset per run. Only a content read completed in this run may lead to publishing.
                loadNewAnsAnswerContentListenerFired = false;

                boolean localNotifyPresent = false;
                // When the caller already knows the notify abbreviation, this read is skipped and
                // ownAbbrev is used further down.
                if (!notifyPresent){
                    //notify doesn't appear to be present (default)
                    loadNewAnsNotifyNodeLatch = new CountDownLatch(1);
                    loadNewAnsNotifyNodeListenerTimeoutThread =
                            new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsNotifyNodeLatch);
                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users")
                            .child(UserID).child("Notify").addListenerForSingleValueEvent(loadNewAnsNotifyNodeListener);
                    // The watchdog starts after the listener is registered. Either the listener or
                    // the timeout, whichever comes first, releases the latch.
                    loadNewAnsNotifyNodeListenerTimeoutThread.start();
                    try {
                        loadNewAnsNotifyNodeLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Null, the not-found marker and the cancel marker all mean there is nothing
                    // to check. A timeout can leave the field null or holding a value from an
                    // earlier run.
                    localNotifyPresent = !(loadNewAnsNotifyNode == null ||
                            loadNewAnsNotifyNode.equals("efha7^K#cjD$S*6") || loadNewAnsNotifyNode.equals("qr$we8&83#7@8"));
                }

                boolean timeoutFlag;
                synchronized (loadNewAnsListenersTimeoutGuard){
                    timeoutFlag = loadNewAnsListenersTimeout.getFlag();
                }
                // After a timeout nothing more is read or written. The run just releases its
                // whole-method latch.
                if (!timeoutFlag){
                    if (notifyPresent || localNotifyPresent){
                        if (notifyPresent){
                            // When the caller already knows the abbreviation, it replaces whatever
                            // the field holds before the style is checked.
                            loadNewAnsNotifyNode = ownAbbrev;
                        }
                        //determine style
                        loadNewAnsContainsSignsLatch = new CountDownLatch(1);
                        FirebaseDBHelper.this.containsSigns(loadNewAnsNotifyNode, new ContainsSignsCallback() {
                            @Override
                            public void onComplete(boolean c) {
                                loadNewAnsIsNewStyle = c;
                                loadNewAnsContainsSignsLatch.countDown();
                            }
                        });
                        try {
                            loadNewAnsContainsSignsLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // New style: the stored abbreviation first has to be mapped to its node
                        // key through AbbrevKeyMap. Old style uses the abbreviation itself as the
                        // node name.
                        if (loadNewAnsIsNewStyle){
                            loadNewAnsAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                            loadNewAnsAbbrevKeyMapListenerTimeoutThread =
                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAbbrevKeyMapListenerLatch);
                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap")
                                    .orderByValue().equalTo(loadNewAnsNotifyNode).addListenerForSingleValueEvent(loadNewAnsAbbrevKeyMapListener);
                            loadNewAnsAbbrevKeyMapListenerTimeoutThread.start();
                            try {
                                loadNewAnsAbbrevKeyMapListenerLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The timeout flag is checked again because this lookup's watchdog may
                            // have fired while the thread was waiting on the latch.
                            boolean timeoutFlag2;
                            synchronized (loadNewAnsListenersTimeoutGuard){
                                timeoutFlag2 = loadNewAnsListenersTimeout.getFlag();
                            }
                            if (loadNewAnsAbbrevKey != null && !timeoutFlag2){
                                // A cancelled lookup stops the run without a write and leaves the
                                // notify entry in place.
                                if (loadNewAnsAbbrevKey.equals("qr$we8&83#7@8")){
                                    addMap = null;
                                }
                                else if (loadNewAnsAbbrevKey.equals("efha7^K#cjD$S*6")){
                                    //misbehaving on notify node, remove it
                                    addMap = null;
                                    removeNotifyFromUserNode(UserID, callFromConstructor);
                                }
                                else {
                                    // Multi-location keys relative to the language root. The
                                    // server fills in ServerValue.TIMESTAMP at write time, so the
                                    // client clock does not matter.
                                    addMap.put("Users/" + UserID + "/NotifyAnswerCheck/NewStyle/AbbrevName", loadNewAnsAbbrevKey);
                                    addMap.put("Users/" + UserID + "/NotifyAnswerCheck/NewStyle/Timestamp", ServerValue.TIMESTAMP);
                                }
                            }
                            else {
                                addMap = null;
                            }
                        }
                        else {
                            // Old style records the raw abbreviation, because it is the node name
                            // itself.
                            addMap.put("Users/" + UserID + "/NotifyAnswerCheck/OldStyle/AbbrevName", loadNewAnsNotifyNode);
                            addMap.put("Users/" + UserID + "/NotifyAnswerCheck/OldStyle/Timestamp", ServerValue.TIMESTAMP);
                        }

                        // The check runs only when a style branch filled the map. Both branches
                        // send the same arguments except the key: the mapped node key for new
                        // style, the raw abbreviation for old style.
                        if (addMap != null && !addMap.isEmpty()){
                            loadNewAnsAnswerCheckLatch = new CountDownLatch(1);
                            if (loadNewAnsIsNewStyle){
                                checkDataStateWithHttp("NotifyAnswerCheck", loadNewAnsAbbrevKey, loadNewAnsIsNewStyle, false, new CheckDataStateCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        // The content latch is created in the callback before the
                                        // content read is registered. The loading thread waits on
                                        // it only after loadNewAnsAnswerCheckLatch is released,
                                        // which happens at the end of this callback.
                                        loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                        //new style
                                        if (loadNewAnsIsNewStyle) {
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsAbbrevKey)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        else{
                                            //old style
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsNotifyNode)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        removeNotifyFromUserNode(UserID, callFromConstructor);
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onConnectionProblem() {
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }
                                });
                            }
                            else {
                                checkDataStateWithHttp("NotifyAnswerCheck", loadNewAnsNotifyNode, loadNewAnsIsNewStyle, false, new CheckDataStateCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        loadNewAnsAnswerContentLatch = new CountDownLatch(1);
                                        //new style
                                        if (loadNewAnsIsNewStyle) {
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsAbbrevKey)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        else{
                                            //old style
                                            loadNewAnsAnswerContentListenerTimeoutThread =
                                                    new ListenerTimeoutThread(loadNewAnsListenersTimeout, loadNewAnsListenersTimeoutGuard, loadNewAnsAnswerContentLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(loadNewAnsNotifyNode)
                                                    .child("AnswerContent").addListenerForSingleValueEvent(loadNewAnsAnswerContentListener);
                                            loadNewAnsAnswerContentListenerTimeoutThread.start();
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        removeNotifyFromUserNode(UserID, callFromConstructor);
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }

                                    @Override
                                    public void onConnectionProblem() {
                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                        }
                                        synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                            UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                        }
                                        loadNewAnsAnswerCheckLatch.countDown();
                                    }
                                });
                            }
                            // Holds the run until the check callback has either started the
                            // content read or cleaned up.
                            try {
                                loadNewAnsAnswerCheckLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Waits for the content read in every path that started one. The AnswerContent
                    // watchdog releases this latch on timeout too.
                    if (loadNewAnsAnswerContentLatch != null){
                        try {
                            loadNewAnsAnswerContentLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Read after the content wait, so a timeout from the content watchdog is seen
                    // here.
                    boolean timeoutFlag3;
                    synchronized (loadNewAnsListenersTimeoutGuard){
                        timeoutFlag3 = loadNewAnsListenersTimeout.getFlag();
                    }
                    // A content listener that fired but was overtaken by a timeout publishes
                    // nothing and only clears the pending answer.
                    if (loadNewAnsAnswerContentListenerFired){
                        if (timeoutFlag3){
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                            }
                            synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                            }
                        }
                        else {
                            // Null and both markers all clear the pending answer instead of
                            // publishing.
                            if (loadNewAnsAnswerContent == null){
                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                }
                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                    UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                }
                            }
                            else if (loadNewAnsAnswerContent.equals("qr$we8&83#7@8") || loadNewAnsAnswerContent.equals("efha7^K#cjD$S*6")){
                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                    UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                }
                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                    UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                }
                            }
                            else {
                                // The map is built under answerToNotifyGuard, so readers never see
                                // it half filled. The loading flag is cleared before the observer
                                // is told, so a reader reacting to the notification sees the load
                                // as finished.
                                synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){
                                    UnknownAbbrevsStorage.getInstance().answerToNotify = new HashMap<>();
                                    UnknownAbbrevsStorage.getInstance().answerToNotify.put("AbbrevName", loadNewAnsNotifyNode);
                                    UnknownAbbrevsStorage.getInstance().answerToNotify.put("AnswerContent", loadNewAnsAnswerContent);
                                }
                                synchronized (UnknownAbbrevsStorage.getInstance().loadingGuard){
                                    UnknownAbbrevsStorage.getInstance().currentlyLoadForNewAnswerCheck = false;
                                }
                                synchronized (observersGuard){
                                    // Assumes an observer is registered under
                                    // "BaseBrowserActivity". Without one, get returns null and
                                    // this call throws.
                                    observers.get("BaseBrowserActivity").onNewAnswerPresent();
                                }
                            }
                        }
                    }
                }
                // Always reached, also after a timeout, so the next run waiting on this latch can
                // go ahead.
                if (loadNewAnsWholeMethodLatch.getCount() > 0){
                    loadNewAnsWholeMethodLatch.countDown();
                }
            }
        }).start();
    }

    public void onVotedFor(final String abbrevName, final boolean isNotifyingNewAnswer, final boolean voteFromNotification)
    {
        Thread onVoF = new Thread(new Runnable()
        {
            @Override
            public void run()
            {


                synchronized (constructWholeMethodLatchGuard)
                {
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0)
                    {
                        try
                        {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                synchronized (voForWholeMethodLatchGuard)
                {
                    if(voForWholeMethodLatch != null && voForWholeMethodLatch.getCount() > 0)
                    {
                        try
                        {
                            voForWholeMethodLatch.await();
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    voForWholeMethodLatch = new CountDownLatch(1);
                }

                voForCreditsListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForCreditsNum = ((String) dataSnapshot.getValue());
                                        else
                                            voForCreditsNum = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForCreditsNum = "efha7^K#cjD$S*6";

                                    if (voForCreditsListenerLatch.getCount() > 0)
                                        voForCreditsListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForCreditsNum = "qr$we8&83#7@8";
                                }

                                if (voForCreditsListenerLatch.getCount() > 0)
                                    voForCreditsListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForRankingListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForRankingNum = ((String) dataSnapshot.getValue());
                                        else
                                            voForRankingNum = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForRankingNum = "efha7^K#cjD$S*6";

                                    if (voForRankingListenerLatch.getCount() > 0)
                                        voForRankingListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForRankingNum = "qr$we8&83#7@8";
                                }

                                if (voForRankingListenerLatch.getCount() > 0)
                                    voForRankingListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForVotesForListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForVotesFor = ((String) dataSnapshot.getValue());
                                        else
                                            voForVotesFor = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForVotesFor = "efha7^K#cjD$S*6";

                                    if (voForVotesForListenerLatch.getCount() > 0)
                                        voForVotesForListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForVotesFor = "qr$we8&83#7@8";
                                }

                                if (voForVotesForListenerLatch.getCount() > 0)
                                    voForVotesForListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForVotesAgainstListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForVotesAgainst = ((String) dataSnapshot.getValue());
                                        else
                                            voForVotesAgainst = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForVotesAgainst = "efha7^K#cjD$S*6";

                                    if (voForVotesAgainstListenerLatch.getCount() > 0)
                                        voForVotesAgainstListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForVotesAgainst = "qr$we8&83#7@8";
                                }

                                if (voForVotesAgainstListenerLatch.getCount() > 0)
                                    voForVotesAgainstListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForQueryAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForQueryAuthorListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForQueryAuthor = ((String) dataSnapshot.getValue());
                                        else
                                            voForQueryAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForQueryAuthor = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForQueryAuthor.equals("efha7^K#cjD$S*6"))
                                        {
                                            voForQueryAuthorAbbrevNameListenerLatch = new CountDownLatch(1);

                                            voForQueryAuthorAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                        voForListenersTimeoutGuard,
                                                                                                                        voForQueryAuthorAbbrevNameListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForQueryAuthor).child("AbbrevName").addListenerForSingleValueEvent(voForQueryAuthorAbbrevNameListener);

                                            voForQueryAuthorAbbrevNameListenerTimeoutThread.start();
                                        }
                                    }

                                    if (voForQueryAuthorListenerLatch.getCount() > 0)
                                        voForQueryAuthorListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForQueryAuthor = "qr$we8&83#7@8";
                                }

                                if (voForQueryAuthorListenerLatch.getCount() > 0)
                                    voForQueryAuthorListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAnswerAuthorListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForAnswerAuthorListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForAnswerAuthor = ((String) dataSnapshot.getValue());
                                        else
                                            voForAnswerAuthor = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAnswerAuthor = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForAnswerAuthor.equals("efha7^K#cjD$S*6"))
                                        {
                                            //Credits part
                                            voForCreditsListenerLatch = new CountDownLatch(1);

                                            voForCreditsListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                          voForListenersTimeoutGuard,
                                                                                                          voForCreditsListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForAnswerAuthor).child("Credits").addListenerForSingleValueEvent(voForCreditsListener);

                                            voForCreditsListenerTimeoutThread.start();

                                            //Ranking part
                                            voForRankingListenerLatch = new CountDownLatch(1);

                                            voForRankingListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                          voForListenersTimeoutGuard,
                                                                                                          voForRankingListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Users").child(voForAnswerAuthor).child("Ranking").addListenerForSingleValueEvent(voForRankingListener);

                                            voForRankingListenerTimeoutThread.start();
                                        }
                                    }

                                    if (voForAnswerAuthorListenerLatch.getCount() > 0)
                                        voForAnswerAuthorListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAnswerAuthor = "qr$we8&83#7@8";
                                }

                                if (voForAnswerAuthorListenerLatch.getCount() > 0)
                                    voForAnswerAuthorListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAnswersTimestampsListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForAnswersTimestampsListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String,String> value = null;

                                            try
                                            {
                                                value = (HashMap<String,String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException ex)
                                            {
                                                try
                                                {
                                                    ArrayList<String> value2 = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ex2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                    if (value != null)
                                                    {
                                                        if (!value.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> entry : value.entrySet())
                                                            {
                                                                voForAbbrevNodeKey = entry.getKey();
                                                            }
                                                        }
                                                        else
                                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                case 1:
                                                    List<String> value3 = (List<String>) dataSnapshot.getValue();

                                                    if(value3 != null)
                                                    {

                                                        if (value3.size() == 1)
                                                            voForAbbrevNodeKey = "0";
                                                        else if (value3.size() == 2)
                                                            voForAbbrevNodeKey = "1";


                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                default:
                                                    voForAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else
                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                        {
                                            if (voForIsNewStyle)
                                            {
                                                //VotesFor part
                                                voForVotesForListenerLatch = new CountDownLatch(1);

                                                voForVotesForListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                               voForListenersTimeoutGuard,
                                                                                                               voForVotesForListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("VotesFor").addListenerForSingleValueEvent(voForVotesForListener);

                                                voForVotesForListenerTimeoutThread.start();

                                                //VotesAgainst part
                                                voForVotesAgainstListenerLatch = new CountDownLatch(1);

                                                voForVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                   voForListenersTimeoutGuard,
                                                                                                                   voForVotesAgainstListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("VotesAgainst").addListenerForSingleValueEvent(voForVotesAgainstListener);

                                                voForVotesAgainstListenerTimeoutThread.start();

                                                //AnswerAuthor part
                                                voForAnswerAuthorListenerLatch = new CountDownLatch(1);

                                                voForAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                   voForListenersTimeoutGuard,
                                                                                                                   voForAnswerAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("AnswerAuthor").addListenerForSingleValueEvent(voForAnswerAuthorListener);

                                                voForAnswerAuthorListenerTimeoutThread.start();

                                                //QueryAuthor part
                                                voForQueryAuthorListenerLatch = new CountDownLatch(1);

                                                voForQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                  voForListenersTimeoutGuard,
                                                                                                                  voForQueryAuthorListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(voForAbbrevNodeKey).child("QueryAuthor").addListenerForSingleValueEvent(voForQueryAuthorListener);

                                                voForQueryAuthorListenerTimeoutThread.start();
                                            }
                                        }
                                    }

                                    if (voForAnswersTimestampsListenerLatch.getCount() > 0)
                                        voForAnswersTimestampsListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAbbrevNodeKey = "qr$we8&83#7@8";
                                }

                                if (voForAnswersTimestampsListenerLatch.getCount() > 0)
                                    voForAnswersTimestampsListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAnswersListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersTimeoutGuard)
                                {
                                    voForAnswersListenerTimeoutThread.turnedOff = true;
                                }

                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForAnswerInAnswersNode = dataSnapshot.getKey();
                                        else
                                            voForAnswerInAnswersNode = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAnswerInAnswersNode = "efha7^K#cjD$S*6";

                                    boolean timeoutFlag;
                                    synchronized (voForListenersTimeoutGuard)
                                    {
                                        timeoutFlag = voForListenersTimeout.getFlag();
                                    }

                                    if (!timeoutFlag)
                                    {
                                        if (!voForAnswerInAnswersNode.equals("efha7^K#cjD$S*6"))
                                        {
                                            //VotesFor part
                                            voForVotesForListenerLatch = new CountDownLatch(1);

                                            voForVotesForListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                           voForListenersTimeoutGuard,
                                                                                                           voForVotesForListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("VotesFor").addListenerForSingleValueEvent(voForVotesForListener);

                                            voForVotesForListenerTimeoutThread.start();

                                            //VotesAgainst part
                                            voForVotesAgainstListenerLatch = new CountDownLatch(1);

                                            voForVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                               voForListenersTimeoutGuard,
                                                                                                               voForVotesAgainstListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("VotesAgainst").addListenerForSingleValueEvent(voForVotesAgainstListener);

                                            voForVotesAgainstListenerTimeoutThread.start();

                                            //QueryAuthor part
                                            voForQueryAuthorListenerLatch = new CountDownLatch(1);

                                            voForQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                              voForListenersTimeoutGuard,
                                                                                                              voForQueryAuthorListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("QueryAuthor").addListenerForSingleValueEvent(voForQueryAuthorListener);

                                            voForQueryAuthorListenerTimeoutThread.start();

                                            //AnswerAuthor part
                                            voForAnswerAuthorListenerLatch = new CountDownLatch(1);

                                            voForAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                              voForListenersTimeoutGuard,
                                                                                                              voForAnswerAuthorListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Abbrevs").child(abbrevName).child("AnswerAuthor").addListenerForSingleValueEvent(voForAnswerAuthorListener);

                                            voForAnswerAuthorListenerTimeoutThread.start();

                                            //AbbrevKeyMap part
                                            voForAbbrevKeyMapListenerLatch = new CountDownLatch(1);

                                            voForAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                               voForListenersTimeoutGuard,
                                                                                                               voForAbbrevKeyMapListenerLatch);
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrevName).addListenerForSingleValueEvent(voForAbbrevKeyMapListener);

                                            voForAbbrevKeyMapListenerTimeoutThread.start();
                                        }
                                    }

                                    if (voForAnswersListenerLatch.getCount() > 0)
                                        voForAnswersListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAnswerInAnswersNode = "qr$we8&83#7@8";
                                }

                                if (voForAnswersListenerLatch.getCount() > 0)
                                    voForAnswersListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForQueryAuthorAbbrevNameListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                            voForQueryAuthorAbbrevName = ((String) dataSnapshot.getValue());
                                        else
                                            voForQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForQueryAuthorAbbrevName = "efha7^K#cjD$S*6";

                                    if (voForQueryAuthorAbbrevNameListenerLatch.getCount() > 0)
                                        voForQueryAuthorAbbrevNameListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForQueryAuthorAbbrevName = "qr$we8&83#7@8";
                                }

                                if (voForQueryAuthorAbbrevNameListenerLatch.getCount() > 0)
                                    voForQueryAuthorAbbrevNameListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForAbbrevKeyMapListener = new ValueEventListener()
                {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot)
                    {
                        Thread onDataChThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    if (dataSnapshot != null)
                                    {
                                        if (dataSnapshot.exists())
                                        {
                                            int whichType = -1;
                                            HashMap<String,String> value = null;

                                            try
                                            {
                                                value = (HashMap<String,String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            }
                                            catch (ClassCastException ex)
                                            {
                                                try
                                                {
                                                    ArrayList<String> value2 = (ArrayList<String>) dataSnapshot.getValue();
                                                    whichType = 1;
                                                }
                                                catch (ClassCastException ex2)
                                                {
                                                    whichType = -1;
                                                }
                                            }

                                            switch (whichType)
                                            {
                                                case 0:
                                                    if (value != null)
                                                    {
                                                        if (!value.isEmpty())
                                                        {
                                                            for (Map.Entry<String, String> entry : value.entrySet())
                                                            {
                                                                voForAbbrevNodeKey = entry.getKey();
                                                            }
                                                        }
                                                        else
                                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                case 1:
                                                    List<String> value3 = (List<String>) dataSnapshot.getValue();

                                                    if(value3 != null)
                                                    {

                                                        if (value3.size() == 1)
                                                            voForAbbrevNodeKey = "0";
                                                        else if (value3.size() == 2)
                                                            voForAbbrevNodeKey = "1";


                                                    }
                                                    else
                                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;

                                                default:
                                                    voForAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        }
                                        else
                                            voForAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    else
                                        voForAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    if (voForAbbrevKeyMapListenerLatch.getCount() > 0)
                                        voForAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        });

                        onDataChThread.start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Thread onCThread = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                synchronized (voForListenersGuard)
                                {
                                    voForAbbrevNodeKey = "qr$we8&83#7@8";
                                }

                                if (voForAbbrevKeyMapListenerLatch.getCount() > 0)
                                    voForAbbrevKeyMapListenerLatch.countDown();
                            }
                        });

                        onCThread.start();
                    }
                };

                voForContainsSignsLatch = new CountDownLatch(1);

                containsSigns(abbrevName, new ContainsSignsCallback()
                {
                    @Override
                    public void onComplete(boolean b)
                    {
                        voForIsNewStyle = b;

                        voForContainsSignsLatch.countDown();
                    }
                });

                try
                {
                    voForContainsSignsLatch.await();
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                voForBusyFlagTransactionResult = -1;

                synchronized (voForListenersTimeoutGuard)
                {
                    voForListenersTimeout = new ListenerTimeoutFlag();
                }

                setBusyFlag(new BusyFlagSetCallback()
                {
                    @Override
                    public void busyFlagSetSuccess()
                    {
                        AsyncTask<Void, Void, Void> asyncPart = new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                switch(0)
                                {
                                    case 0:
                                        synchronized (voForListenersGuard)
                                        {
                                            voForVotesFor = null;
                                            voForVotesAgainst = null;
                                            voForQueryAuthor = null;
                                            voForAnswerAuthor = null;
                                            voForCreditsNum = null;
                                            voForRankingNum = null;
                                            voForQueryAuthorAbbrevName = null;
                                            voForAbbrevNodeKey = null;
                                            voForAnswerInAnswersNode = null;

                                            if (voForIsNewStyle)
                                            {
                                                //AnswersTimestamps part
                                                voForAnswersTimestampsListenerLatch = new CountDownLatch(1);

                                                voForAnswersTimestampsListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                                        voForListenersTimeoutGuard,
                                                                                                                        voForAnswersTimestampsListenerLatch);
                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AnswersTimestamps").orderByChild("AbbrevName").equalTo(abbrevName).addListenerForSingleValueEvent(voForAnswersTimestampsListener);

                                                voForAnswersTimestampsListenerTimeoutThread.start();
                                            }
                                            else
                                            {
                                                //Answers part
                                                voForAnswersListenerLatch = new CountDownLatch(1);

                                                voForAnswersListenerTimeoutThread = new ListenerTimeoutThread(voForListenersTimeout,
                                                                                                              voForListenersTimeoutGuard,
                                                                                                              voForAnswersListenerLatch);

                                                FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("Answers").child(abbrevName).addListenerForSingleValueEvent(voForAnswersListener);

                                                voForAnswersListenerTimeoutThread.start();
                                            }
                                        }

                                        // Latches are re-read on each step because listeners create the next ones while running
                                        List<CountDownLatch> latches = Arrays.asList(voForAnswersListenerLatch, voForAnswersTimestampsListenerLatch, voForAbbrevKeyMapListenerLatch,
                                                voForVotesForListenerLatch, voForVotesAgainstListenerLatch, voForAnswerAuthorListenerLatch,
                                                voForQueryAuthorListenerLatch, voForCreditsListenerLatch, voForRankingListenerLatch,
                                                voForQueryAuthorAbbrevNameListenerLatch);

                                        for (int i = 0; i < latches.size(); i++)
                                        {
                                            latches = Arrays.asList(voForAnswersListenerLatch, voForAnswersTimestampsListenerLatch, voForAbbrevKeyMapListenerLatch,
                                                    voForVotesForListenerLatch, voForVotesAgainstListenerLatch, voForAnswerAuthorListenerLatch,
                                                    voForQueryAuthorListenerLatch, voForCreditsListenerLatch, voForRankingListenerLatch,
                                                    voForQueryAuthorAbbrevNameListenerLatch);

                                            if (latches.get(i) != null)
                                            {
                                                try
                                                {
                                                    latches.get(i).await();
                                                } catch (InterruptedException e)
                                                {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }

                                        boolean timeoutFlag;
                                        synchronized (voForListenersTimeoutGuard)
                                        {
                                            timeoutFlag = voForListenersTimeout.getFlag();
                                        }

                                        if (timeoutFlag)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(false);
                                                    }
                                                }
                                            });

                                            break;
                                        }

                                        boolean noErrors = true;
                                        boolean fakeVoting = false;

                                        if (voForIsNewStyle)
                                        {
                                            if (voForAbbrevNodeKey == null)
                                                noErrors = false;
                                            else
                                            {
                                                if (voForAbbrevNodeKey.equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                                else
                                                {
                                                    if (voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                        fakeVoting = true;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            if (voForAnswerInAnswersNode == null)
                                                noErrors = false;
                                            else
                                            {
                                                if (voForAnswerInAnswersNode.equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                                else
                                                {
                                                    if (voForAnswerInAnswersNode.equals("efha7^K#cjD$S*6"))
                                                        fakeVoting = true;
                                                }
                                            }
                                        }

                                        if(!fakeVoting)
                                        {
                                            if(noErrors)
                                            {
                                                List<String> nullErrorCheckList;
                                                List<String> noDataCheckList;

                                                if (voForIsNewStyle)
                                                {
                                                    nullErrorCheckList = Arrays.asList(voForAbbrevNodeKey, voForVotesFor, voForVotesAgainst, voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum, voForQueryAuthorAbbrevName);
                                                    noDataCheckList = Arrays.asList(voForVotesFor, voForVotesAgainst, voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum);
                                                }
                                                else
                                                {
                                                    nullErrorCheckList = Arrays.asList( voForAnswerInAnswersNode, voForAbbrevNodeKey, voForVotesFor, voForVotesAgainst,
                                                                                        voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum,voForQueryAuthorAbbrevName);
                                                    noDataCheckList = Arrays.asList(voForVotesFor, voForVotesAgainst, voForQueryAuthor, voForAnswerAuthor, voForCreditsNum, voForRankingNum);
                                                }

                                                for (int i = 0; i < nullErrorCheckList.size(); i++)
                                                {
                                                    if (nullErrorCheckList.get(i) == null)
                                                        noErrors = false;
                                                    else
                                                    {
                                                        if (nullErrorCheckList.get(i).equals("qr$we8&83#7@8"))
                                                            noErrors = false;
                                                    }
                                                }

                                                for (int i = 0; i < noDataCheckList.size(); i++)
                                                {
                                                    if (noDataCheckList.get(i) == null)
                                                        noErrors = false;
                                                    else
                                                    {
                                                        if (noDataCheckList.get(i).equals("qr$we8&83#7@8"))
                                                            noErrors = false;
                                                        else
                                                        {
                                                            if(noDataCheckList.get(i).equals("efha7^K#cjD$S*6"))
                                                                noErrors = false;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (fakeVoting)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(true);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(true);
                                                    }

                                                    synchronized (firebaseLocalDAOGuard)
                                                    {
                                                        firebaseLocalDAO.deleteAnswer(abbrevName);
                                                    }
                                                }
                                            });

                                            break;
                                        }
                                        else if (!noErrors)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(false);
                                                    }
                                                }
                                            });

                                            break;
                                        }

                                        int vFor;
                                        int vAg;
                                        int credits;
                                        int ranking;

                                        boolean emptyMap = false;
                                        boolean keyProblem = false;

                                        voForAddMap = new HashMap<>();

                                        synchronized (voForListenersGuard)
                                        {
                                            if (isNotifyingNewAnswer)
                                            {
                                                if (!voForQueryAuthorAbbrevName.equals("efha7^K#cjD$S*6"))
                                                    voForIsEmptyVoting = false;
                                                else
                                                    voForIsEmptyVoting = true;
                                            }
                                            else
                                                voForIsEmptyVoting = false;

                                            if (voForIsEmptyVoting)
                                            {
                                                voForAddMap.put("Users/" + UserID + "/Notify", null);

                                                if(!voteFromNotification)
                                                {
                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                    {
                                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                vFor = Integer.valueOf(voForVotesFor);
                                                vAg = Integer.valueOf(voForVotesAgainst);
                                                credits = Integer.valueOf(voForCreditsNum);
                                                ranking = Integer.valueOf(voForRankingNum);

                                                if ((vFor + 1) <= 2)
                                                {
                                                    credits++;

                                                    voForAddMap.put("Users/" + voForAnswerAuthor + "/Credits", String.valueOf(credits));
                                                }

                                                boolean localIsIpixUser;

                                                synchronized (UnknownAbbrevsStorage.getInstance().userInfoGuard)
                                                {
                                                    if (UnknownAbbrevsStorage.getInstance().isIpixUser == 1)
                                                        localIsIpixUser = true;
                                                    else
                                                        localIsIpixUser = false;
                                                }

                                                if(voteFromNotification ? !isIpixUser : !localIsIpixUser)
                                                {
                                                    if ((vFor >= 0) && (vAg >= 0))
                                                    {
                                                        int vRatio = ((vFor + 1) - vAg);

                                                        if (vRatio >= 2)
                                                        {
                                                            if (voForIsNewStyle)
                                                            {
                                                                String key = voForAbbrevNodeKey;

                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "AbbrevName", abbrevName);
                                                                voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);
                                                            }
                                                            else
                                                            {
                                                                voForAddMap.put("Answers/" + abbrevName, null);

                                                                voForAddMap.put("SyncCandidates/" + abbrevName, "0");

                                                                String key = voForAbbrevNodeKey;

                                                                if (key.equals("efha7^K#cjD$S*6"))
                                                                {
                                                                    key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();

                                                                    voForAddMap.put("AbbrevKeyMap/" + key, abbrevName);
                                                                }

                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                                voForAddMap.put("SyncCandidatesTimestamps/" + key + "/" + "AbbrevName", abbrevName);

                                                                if (!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                                    voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);

                                                                if (!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                                {
                                                                    voForAddMap.put("AbbrevsTimestamps/" + voForAbbrevNodeKey, null);

                                                                    voForAddMap.put("SyncAbbrevsTimestamps/" + voForAbbrevNodeKey, null);
                                                                }
                                                            }

                                                            voForAddMap.put("Users/" + voForQueryAuthor + "/HasQuestion", "0");

                                                            voForAddMap.put("Users/" + voForQueryAuthor + "/AbbrevName", null);

                                                            ranking = Integer.valueOf(voForRankingNum);
                                                            ranking = ranking + 2;

                                                            voForAddMap.put("Users/" + voForAnswerAuthor + "/Ranking", String.valueOf(ranking));
                                                        }
                                                        else
                                                        {
                                                            if (voForIsNewStyle)
                                                            {
                                                                voForAddMap.put("Abbrevs/" + voForAbbrevNodeKey + "/VotesFor", String.valueOf(vFor + 1));

                                                                synchronized (firebaseLocalDAOGuard)
                                                                {
                                                                    firebaseLocalDAO.deleteAnswer(abbrevName);
                                                                }
                                                            }
                                                            else
                                                            {
                                                                voForAddMap.put("Abbrevs/" + abbrevName + "/VotesFor", String.valueOf(vFor + 1));

                                                                synchronized (firebaseLocalDAOGuard)
                                                                {
                                                                    firebaseLocalDAO.deleteAnswer(abbrevName);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    if(voForIsNewStyle)
                                                    {
                                                        String key = voForAbbrevNodeKey;

                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "AbbrevName", abbrevName);
                                                        voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);
                                                    }
                                                    else
                                                    {
                                                        voForAddMap.put("Answers/" + abbrevName, null);

                                                        voForAddMap.put("SyncAbbrevs/" + abbrevName, "0");

                                                        String key = voForAbbrevNodeKey;

                                                        if (key.equals("efha7^K#cjD$S*6"))
                                                        {
                                                            key = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();

                                                            voForAddMap.put("AbbrevKeyMap/" + key, abbrevName);
                                                        }

                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "Created", ServerValue.TIMESTAMP);
                                                        voForAddMap.put("SyncAbbrevsTimestamps/" + key + "/" + "AbbrevName", abbrevName);

                                                        if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                            voForAddMap.put("AnswersTimestamps/" + voForAbbrevNodeKey, null);

                                                        if(!voForAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                        {
                                                            voForAddMap.put("AbbrevsTimestamps/" + voForAbbrevNodeKey, null);

                                                            voForAddMap.put("SyncCandidatesTimestamps/" + voForAbbrevNodeKey, null);
                                                        }
                                                    }

                                                    voForAddMap.put("Users/" + voForQueryAuthor + "/HasQuestion", "0");

                                                    voForAddMap.put("Users/" + voForQueryAuthor + "/AbbrevName", null);

                                                    ranking += 2;

                                                    voForAddMap.put("Users/" + voForAnswerAuthor + "/Ranking", String.valueOf(ranking));
                                                }

                                                if (isNotifyingNewAnswer)
                                                {
                                                    voForAddMap.put("Users/" + UserID + "/Notify", null);

                                                    if(!voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                }
                                            }

                                            voForAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                            voForAddMap.put("BusyFlag/WriterID", UserID);
                                        }

                                        if(keyProblem)
                                            voForAddMap = null;

                                        if(voForAddMap != null)
                                        {
                                            if(!voForAddMap.isEmpty())
                                            {
                                                writeInFirebaseDB(voForAddMap, new WriteInFirebaseCallback()
                                                {
                                                    @Override
                                                    public void writeSuccess()
                                                    {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean b)
                                                            {
                                                                voForWholeMethodLatch.countDown();

                                                                if (voteFromNotification)
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                    }
                                                                }

                                                                synchronized (observersGuard)
                                                                {
                                                                    if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                                        observers.get("BaseBrowserActivity").onVotedFor(true);
                                                                    else if (observers.containsKey("CheckDBService"))
                                                                        observers.get("CheckDBService").onVotedFor(true);
                                                                }

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail()
                                                    {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback()
                                                        {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean b)
                                                            {
                                                                voForWholeMethodLatch.countDown();

                                                                if (voteFromNotification)
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                                    {
                                                                        UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                                    }
                                                                }

                                                                synchronized (observersGuard)
                                                                {
                                                                    if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                                        observers.get("BaseBrowserActivity").onVotedFor(false);
                                                                    else if (observers.containsKey("CheckDBService"))
                                                                        observers.get("CheckDBService").onVotedFor(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                            else
                                                emptyMap = true;
                                        }
                                        else
                                            emptyMap = true;

                                        if (emptyMap)
                                        {
                                            releaseBusyFlag(new BusyFlagReleaseCallback()
                                            {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean b)
                                                {
                                                    voForWholeMethodLatch.countDown();

                                                    if (voteFromNotification)
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                                                        {
                                                            UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                                                        }
                                                    }

                                                    synchronized (observersGuard)
                                                    {
                                                        if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                                            observers.get("BaseBrowserActivity").onVotedFor(false);
                                                        else if (observers.containsKey("CheckDBService"))
                                                            observers.get("CheckDBService").onVotedFor(false);
                                                    }
                                                }
                                            });
                                        }
                                    break;
                                }

                                return null;
                            }
                        };

                        asyncPart.execute();
                    }

                    @Override
                    public void busyFlagSetFail()
                    {
                        voForWholeMethodLatch.countDown();

                        if (voteFromNotification)
                        {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToNotifyGuard)
                            {
                                UnknownAbbrevsStorage.getInstance().answerToNotify = null;
                            }
                        }
                        else
                        {
                            synchronized (UnknownAbbrevsStorage.getInstance().answerToAskForGuard)
                            {
                                UnknownAbbrevsStorage.getInstance().answerToAskFor = null;
                            }
                        }

                        synchronized (observersGuard)
                        {
                            if (observers.containsKey("BaseBrowserActivity") && !voteFromNotification)
                                observers.get("BaseBrowserActivity").onVotedFor(false);
                            else if (observers.containsKey("CheckDBService"))
                                observers.get("CheckDBService").onVotedFor(false);
                        }
                    }
                });
            }
        });

        onVoF.start();
    }

	public void onVotedAgainst(final String abbrevName, final boolean isNotifyingNewAnswer, final boolean voteFromNotification){
		new Thread(new Runnable(){
			@Override
			public void run(){		 
				synchronized(constructWholeMethodLatchGuard){
					if(constructWholeMethodLatch != null){
						if(constructWholeMethodLatch.getCount() > 0){
							try {
									constructWholeMethodLatch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
							}
						}
					}
				}
				
				// počká, kým neskončí predchádzajúce volanie
				synchronized(voAgWholeMethodLatchGuard){
					if(voAgWholeMethodLatch != null){
						if(voAgWholeMethodLatch.getCount() > 0){
							try {						
								voAgWholeMethodLatch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						}
					}
					voAgWholeMethodLatch = new CountDownLatch(1);
				}
									
				voAgVotesForListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgVotesFor = "qr$we8&83#7@8";
								}
								if(voAgVotesForListenerLatch.getCount() > 0) voAgVotesForListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											voAgVotesFor = (String)dataSnapshot.getValue();
										}
										else{
											voAgVotesFor = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgVotesFor = "efha7^K#cjD$S*6";
									}
									if(voAgVotesForListenerLatch.getCount() > 0) voAgVotesForListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgVotesAgainstListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgVotesAgainst = "qr$we8&83#7@8";
								}
								if(voAgVotesAgainstListenerLatch.getCount() > 0) voAgVotesAgainstListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											voAgVotesAgainst = (String)dataSnapshot.getValue();
										}
										else{
											voAgVotesAgainst = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgVotesAgainst = "efha7^K#cjD$S*6";
									}
									if(voAgVotesAgainstListenerLatch.getCount() > 0) voAgVotesAgainstListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgQueryAuthorListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgQueryAuthor = "qr$we8&83#7@8";
								}
								if(voAgQueryAuthorListenerLatch.getCount() > 0) voAgQueryAuthorListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersTimeoutGuard){
									voAgQueryAuthorListenerTimeoutThread.turnedOff = true;
								}
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											voAgQueryAuthor = (String)dataSnapshot.getValue();
										}
										else{
											voAgQueryAuthor = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgQueryAuthor = "efha7^K#cjD$S*6";
									}
									boolean timeoutIsFired = false;
									synchronized(voAgListenersTimeoutGuard){
										timeoutIsFired = voAgListenersTimeout.getFlag();
									}
									if(timeoutIsFired == false){
										if(!voAgQueryAuthor.equals("efha7^K#cjD$S*6")){
											voAgQueryAuthorAbbrevNameListenerLatch = new CountDownLatch(1);
											voAgQueryAuthorAbbrevNameListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgQueryAuthorAbbrevNameListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Users").
											child(voAgQueryAuthor).
											child("AbbrevName").
											addListenerForSingleValueEvent(voAgQueryAuthorAbbrevNameListener);
											voAgQueryAuthorAbbrevNameListenerTimeoutThread.start();
										}
									}
									if(voAgQueryAuthorListenerLatch.getCount() > 0) voAgQueryAuthorListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgAnswerAuthorListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgAnswerAuthor = "qr$we8&83#7@8";
								}
								if(voAgAnswerAuthorListenerLatch.getCount() > 0) voAgAnswerAuthorListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											voAgAnswerAuthor = (String)dataSnapshot.getValue();
										}
										else{
											voAgAnswerAuthor = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgAnswerAuthor = "efha7^K#cjD$S*6";
									}
									if(!voAgAnswerAuthor.equals("efha7^K#cjD$S*6")){
										
									}
									if(voAgAnswerAuthorListenerLatch.getCount() > 0) voAgAnswerAuthorListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgQueryAuthorAbbrevNameListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgQueryAuthorAbbrevName = "qr$we8&83#7@8";
								}
								if(voAgQueryAuthorAbbrevNameListenerLatch.getCount() > 0) voAgQueryAuthorAbbrevNameListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											voAgQueryAuthorAbbrevName = (String)dataSnapshot.getValue();
										}
										else{
											voAgQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgQueryAuthorAbbrevName = "efha7^K#cjD$S*6";
									}
									if(voAgQueryAuthorAbbrevNameListenerLatch.getCount() > 0) voAgQueryAuthorAbbrevNameListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgAnswersTimestampsListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voForListenersGuard){
									voAgAbbrevNodeKey = "qr$we8&83#7@8";
								}
								if(voAgAnswersTimestampsListenerLatch.getCount() > 0) voAgAnswersTimestampsListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voForListenersTimeoutGuard){
									voAgAnswersTimestampsListenerTimeoutThread.turnedOff = true;
								}
								synchronized(voForListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											HashMap<String, String> abbrevKeyMapCurValue = null;
											ArrayList<String> abbrevKeyMapCurValue2 = null;
											int flag = -1;
											try{
												abbrevKeyMapCurValue = (HashMap<String, String>)dataSnapshot.getValue();
												flag = 0;
											} catch(ClassCastException e){
												try{
													abbrevKeyMapCurValue2 = (ArrayList<String>)dataSnapshot.getValue();
													flag = 1;
												} catch(ClassCastException e2){
												}
											}
											
											switch(flag){
											case 0:
												if(abbrevKeyMapCurValue != null){
													if(!abbrevKeyMapCurValue.isEmpty()){
														for(Map.Entry<String,String> entry : abbrevKeyMapCurValue.entrySet()){
															voAgAbbrevNodeKey = entry.getKey();
														}
													}
													else{
														voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
													}
												}
												else{
													voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
												}
												break;
											case 1:
												List<String> abbrevNodeKeyList=(List<String>)dataSnapshot.getValue();
												if(abbrevNodeKeyList != null){
													if(abbrevNodeKeyList.size() == 1){
														voAgAbbrevNodeKey = "0";
													}
													else if (abbrevNodeKeyList.size() == 2){
														voAgAbbrevNodeKey = "1";
													}
												}
												else{
													voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
												}
												break;
												default:
													voAgAbbrevNodeKey = dataSnapshot.getKey();
													break;
											}
										}
										else{
											voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
									}
									
									boolean timeoutIsFired = false;
									synchronized(voAgListenersTimeoutGuard){
										timeoutIsFired = voAgListenersTimeout.getFlag();
									}
									if(timeoutIsFired == false){
										if(!voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6") && voAgIsNewStyle){
											voAgVotesForListenerLatch = new CountDownLatch(1);
											voAgVotesForListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesForListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(voAgAbbrevNodeKey).
											child("VotesFor").
											addListenerForSingleValueEvent(voAgVotesForListener);
											voAgVotesForListenerTimeoutThread.start();
											
											voAgVotesAgainstListenerLatch = new CountDownLatch(1);
											voAgVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesAgainstListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(voAgAbbrevNodeKey).
											child("VotesAgainst").
											addListenerForSingleValueEvent(voAgVotesAgainstListener);
											voAgVotesAgainstListenerTimeoutThread.start();
											
											voAgAnswerAuthorListenerLatch = new CountDownLatch(1);
											voAgAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswerAuthorListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(voAgAbbrevNodeKey).
											child("AnswerAuthor").
											addListenerForSingleValueEvent(voAgAnswerAuthorListener);
											voAgAnswerAuthorListenerTimeoutThread.start();
											
											voAgQueryAuthorListenerLatch = new CountDownLatch(1);
											voAgQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgQueryAuthorListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(voAgAbbrevNodeKey).
											child("QueryAuthor").
											addListenerForSingleValueEvent(voAgQueryAuthorListener);
											voAgQueryAuthorListenerTimeoutThread.start();
										}
									}
									if(voAgAnswersTimestampsListenerLatch.getCount() > 0) voAgAnswersTimestampsListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgAnswersListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgAnswerInAnswersNode = "qr$we8&83#7@8";
								}
								if(voAgAnswersListenerLatch.getCount() > 0) voAgAnswersListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersTimeoutGuard){
									voAgAnswersListenerTimeoutThread.turnedOff = true;
								}
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											voAgAnswerInAnswersNode = dataSnapshot.getKey();											
										}
										else{
											voAgAnswerInAnswersNode = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgAnswerInAnswersNode = "efha7^K#cjD$S*6";
									}
									
									boolean timeoutIsFired = false;
									synchronized(voAgListenersTimeoutGuard){
										timeoutIsFired = voAgListenersTimeout.getFlag();
									}
									if(timeoutIsFired == false){
										if(!voAgAnswerInAnswersNode.equals("efha7^K#cjD$S*6")){
											voAgVotesForListenerLatch = new CountDownLatch(1);
											voAgVotesForListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesForListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(abbrevName).
											child("VotesFor").
											addListenerForSingleValueEvent(voAgVotesForListener);
											voAgVotesForListenerTimeoutThread.start();
											
											voAgVotesAgainstListenerLatch = new CountDownLatch(1);
											voAgVotesAgainstListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgVotesAgainstListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(abbrevName).
											child("VotesAgainst").
											addListenerForSingleValueEvent(voAgVotesAgainstListener);
											voAgVotesAgainstListenerTimeoutThread.start();
											
											voAgQueryAuthorListenerLatch = new CountDownLatch(1);
											voAgQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgQueryAuthorListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(abbrevName).
											child("QueryAuthor").
											addListenerForSingleValueEvent(voAgQueryAuthorListener);
											voAgQueryAuthorListenerTimeoutThread.start();
											
											voAgAnswerAuthorListenerLatch = new CountDownLatch(1);
											voAgAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswerAuthorListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Abbrevs").
											child(abbrevName).
											child("AnswerAuthor").
											addListenerForSingleValueEvent(voAgAnswerAuthorListener);
											voAgAnswerAuthorListenerTimeoutThread.start();
											
											voAgAbbrevKeyMapListenerLatch = new CountDownLatch(1);
											voAgAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAbbrevKeyMapListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("AbbrevKeyMap").
											orderByValue().
											equalTo(abbrevName).
											addListenerForSingleValueEvent(voAgAbbrevKeyMapListener);
											voAgAbbrevKeyMapListenerTimeoutThread.start();
											
											voAgRefCountListenerLatch = new CountDownLatch(1);
											voAgRefCountListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgRefCountListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("RefusalsCounter").
											child("0").
											orderByKey().limitToLast(1).
											addListenerForSingleValueEvent(voAgRefCountListener);
											voAgRefCountListenerTimeoutThread.start();
											
											voAgRefTotCountListenerLatch = new CountDownLatch(1);
											voAgRefTotCountListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgRefTotCountListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("RefusalsTotalCount").
											orderByKey().limitToLast(1).
											addListenerForSingleValueEvent(voAgRefTotCountListener);
											voAgRefTotCountListenerTimeoutThread.start();
										}
									}
									if(voAgAnswersListenerLatch.getCount() > 0) voAgAnswersListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgRefCountListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgRefCountLastIndex = "qr$we8&83#7@8";
								}
								if(voAgRefCountListenerLatch.getCount() > 0) voAgRefCountListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											HashMap<String, String> abbrevKeyMapCurValue = null;
											ArrayList<String> abbrevKeyMapCurValue2 = null;
											int flag = -1;
											try{
												abbrevKeyMapCurValue = (HashMap<String, String>)dataSnapshot.getValue();
												flag = 0;
											} catch(ClassCastException e){
												try{
													abbrevKeyMapCurValue2 = (ArrayList<String>)dataSnapshot.getValue();
													flag = 1;
												} catch(ClassCastException e2){
												}
											}
											
											switch(flag){
											case 0:
												if(abbrevKeyMapCurValue != null){
													if(!abbrevKeyMapCurValue.isEmpty()){
														for(Map.Entry<String,String> entry : abbrevKeyMapCurValue.entrySet()){
															voAgRefCountLastIndex = entry.getKey();
														}
													}
													else{
														voAgRefCountLastIndex = "efha7^K#cjD$S*6";
													}
												}
												else{
													voAgRefCountLastIndex = "efha7^K#cjD$S*6";
												}
												break;
											case 1:
												List<String> refCountList=(List<String>)dataSnapshot.getValue();
												if(refCountList != null){
													if(refCountList.size() == 1){
														voAgRefCountLastIndex = "0";
													}
													else if (refCountList.size() == 2){
														voAgRefCountLastIndex = "1";
													}
												}
												else{
													voAgRefCountLastIndex = "efha7^K#cjD$S*6";
												}
												break;
												default:
													voAgRefCountLastIndex = dataSnapshot.getKey();
													break;
											}
										}
										else{
											voAgRefCountLastIndex = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgRefCountLastIndex = "efha7^K#cjD$S*6";
									}
									if(voAgRefCountListenerLatch.getCount() > 0) voAgRefCountListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgRefTotCountListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgRefTotCountLastIndex = "qr$we8&83#7@8";
								}
								if(voAgRefTotCountListenerLatch.getCount() > 0) voAgRefTotCountListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											HashMap<String, String> abbrevKeyMapCurValue = null;
											ArrayList<String> abbrevKeyMapCurValue2 = null;
											int flag = -1;
											try{
												abbrevKeyMapCurValue = (HashMap<String, String>)dataSnapshot.getValue();
												flag = 0;
											} catch(ClassCastException e){
												try{
													abbrevKeyMapCurValue2 = (ArrayList<String>)dataSnapshot.getValue();
													flag = 1;
												} catch(ClassCastException e2){
												}
											}
											
											switch(flag){
											case 0:
												if(abbrevKeyMapCurValue != null){
													if(!abbrevKeyMapCurValue.isEmpty()){
														for(Map.Entry<String,String> entry : abbrevKeyMapCurValue.entrySet()){
															voAgRefTotCountLastIndex = entry.getKey();
														}
													}
													else{
														voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
													}
												}
												else{
													voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
												}
												break;
											case 1:
												List<String> refTotCountList=(List<String>)dataSnapshot.getValue();
												if(refTotCountList != null){
													if(refTotCountList.size() == 1){
														voAgRefTotCountLastIndex = "0";
													}
													else if (refTotCountList.size() == 2){
														voAgRefTotCountLastIndex = "1";
													}
												}
												else{
													voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
												}
												break;
												default:
													voAgRefTotCountLastIndex = dataSnapshot.getKey();
													break;
											}
										}
										else{
											voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgRefTotCountLastIndex = "efha7^K#cjD$S*6";
									}
									if(voAgRefTotCountListenerLatch.getCount() > 0) voAgRefTotCountListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgAbbrevKeyMapListener = new ValueEventListener(){
					@Override
					public void onCancelled(DatabaseError databaseError) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									voAgAbbrevNodeKey = "qr$we8&83#7@8";
								}
								if(voAgAbbrevKeyMapListenerLatch.getCount() > 0) voAgAbbrevKeyMapListenerLatch.countDown();
							}
						}).start();
					}
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						new Thread(new Runnable(){
							@Override
							public void run(){
								synchronized(voAgListenersGuard){
									if(dataSnapshot != null){
										if(dataSnapshot.exists()){
											HashMap<String, String> abbrevKeyMapCurValue = null;
											ArrayList<String> abbrevKeyMapCurValue2 = null;
											int flag = -1;
											try{
												abbrevKeyMapCurValue = (HashMap<String, String>)dataSnapshot.getValue();
												flag = 0;
											} catch(ClassCastException e){
												try{
													abbrevKeyMapCurValue2 = (ArrayList<String>)dataSnapshot.getValue();
													flag = 1;
												} catch(ClassCastException e2){
												}
											}
											
											switch(flag){
											case 0:
												if(abbrevKeyMapCurValue != null){
													if(!abbrevKeyMapCurValue.isEmpty()){
														for(Map.Entry<String,String> entry : abbrevKeyMapCurValue.entrySet()){
															voAgAbbrevNodeKey = entry.getKey();
														}
													}
													else{
														voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
													}
												}
												else{
													voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
												}
												break;
											case 1:
												List<String> abbrevKeyMapList=(List<String>)dataSnapshot.getValue();
												if(abbrevKeyMapList != null){
													if(abbrevKeyMapList.size() == 1){
														voAgAbbrevNodeKey = "0";
													}
													else if (abbrevKeyMapList.size() == 2){
														voAgAbbrevNodeKey = "1";
													}
												}
												else{
													voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
												}
												break;
												default:
													voAgAbbrevNodeKey = dataSnapshot.getKey();
													break;
											}
										}
										else{
											voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
										}
									}
									else{
										voAgAbbrevNodeKey = "efha7^K#cjD$S*6";
									}
									if(voAgAbbrevKeyMapListenerLatch.getCount() > 0) voAgAbbrevKeyMapListenerLatch.countDown();
								}
							}
						}).start();
					}
				};
				
				voAgContainsSignsLatch = new CountDownLatch(1);
				containsSigns(abbrevName, new ContainsSignsCallback(){

					@Override
					public void onComplete(boolean isNewStyle) {
						voAgIsNewStyle = isNewStyle;
						voAgContainsSignsLatch.countDown();
					}
					
				});
				
				try {
					voAgContainsSignsLatch.await();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				voAgBusyFlagTransactionResult = -1;
				synchronized(voAgListenersTimeoutGuard){
					voAgListenersTimeout = new ListenerTimeoutFlag();
				}
				setBusyFlag(new BusyFlagSetCallback(){
					@Override
					public void busyFlagSetFail(){
						voAgWholeMethodLatch.countDown();
						if(voteFromNotification){
							synchronized(UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){ UnknownAbbrevsStorage.getInstance().answerToNotify = null; }
						}
						else{
							synchronized(UnknownAbbrevsStorage.getInstance().answerToAskForGuard){ UnknownAbbrevsStorage.getInstance().answerToAskFor = null; }
						}
						synchronized(observersGuard){
							if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification){
								observers.get("BaseBrowserActivity").onVotedAgainst(false);
							}
							else if(observers.containsKey("CheckDBService")){
								observers.get("CheckDBService").onVotedAgainst(false);
							} 
						}
					}
					@Override
					public void busyFlagSetSuccess(){
						new AsyncTask<Void,Void,Void>(){
							@Override
							protected Void doInBackground(Void... params){
								switch(0){
								case 0:
									synchronized(voAgListenersGuard){
										voAgVotesFor = null;
										voAgVotesAgainst = null;
										voAgQueryAuthor = null;
										voAgAnswerAuthor = null;
										voAgQueryAuthorAbbrevName = null;
										voAgRefCountLastIndex = null;
										voAgRefTotCountLastIndex = null;
										voAgAbbrevNodeKey = null;
										voAgAnswerInAnswersNode = null;
										if(voAgIsNewStyle){
											voAgAnswersTimestampsListenerLatch = new CountDownLatch(1);
											voAgAnswersTimestampsListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswersTimestampsListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("AnswersTimestamps").
											orderByChild("AbbrevName").
											equalTo(abbrevName).
											addListenerForSingleValueEvent(voAgAnswersTimestampsListener);
											voAgAnswersTimestampsListenerTimeoutThread.start();
										}
										else{
											voAgAnswersListenerLatch = new CountDownLatch(1);
											voAgAnswersListenerTimeoutThread = new ListenerTimeoutThread(voAgListenersTimeout, voAgListenersTimeoutGuard, voAgAnswersListenerLatch);
											FirebaseDatabase.getInstance().getReference().
											child(languageShortcut).
											child("Answers").
											child(abbrevName).
											addListenerForSingleValueEvent(voAgAnswersListener);
											voAgAnswersListenerTimeoutThread.start();
										}
									}											
										// latche sa načítavajú znova, lebo listenery môžu vytvoriť nové
										for(int i = 0; i < Arrays.asList(
												voAgAnswersListenerLatch,
												voAgAnswersTimestampsListenerLatch,
												voAgAbbrevKeyMapListenerLatch,
												voAgRefTotCountListenerLatch,
												voAgRefCountListenerLatch,
												voAgVotesForListenerLatch,
												voAgVotesAgainstListenerLatch,
												voAgQueryAuthorListenerLatch,
												voAgAnswerAuthorListenerLatch,
												voAgQueryAuthorAbbrevNameListenerLatch
												).size(); i++){
											if(Arrays.asList(
													voAgAnswersListenerLatch,
													voAgAnswersTimestampsListenerLatch,
													voAgAbbrevKeyMapListenerLatch,
													voAgRefTotCountListenerLatch,
													voAgRefCountListenerLatch,
													voAgVotesForListenerLatch,
													voAgVotesAgainstListenerLatch,
													voAgQueryAuthorListenerLatch,
													voAgAnswerAuthorListenerLatch,
													voAgQueryAuthorAbbrevNameListenerLatch
													).get(i) != null){
												try {
													Arrays.asList(
															voAgAnswersListenerLatch,
															voAgAnswersTimestampsListenerLatch,
															voAgAbbrevKeyMapListenerLatch,
															voAgRefTotCountListenerLatch,
															voAgRefCountListenerLatch,
															voAgVotesForListenerLatch,
															voAgVotesAgainstListenerLatch,
															voAgQueryAuthorListenerLatch,
															voAgAnswerAuthorListenerLatch,
															voAgQueryAuthorAbbrevNameListenerLatch
															).get(i).await();
													} catch (InterruptedException e) {
														e.printStackTrace();
														break;
													}
											}
										}
										boolean timeoutIsFired = false;
										synchronized(voAgListenersTimeoutGuard){
											timeoutIsFired = voAgListenersTimeout.getFlag();
										}
										if(timeoutIsFired == false){
											boolean isTransactionDataOk = true;
											boolean isAlreadyAnsweredOrOtherProblem = false;
											if(voAgIsNewStyle){
												if(voAgAbbrevNodeKey == null){
													isTransactionDataOk = false;
												}
												else{
													if(voAgAbbrevNodeKey.equals("qr$we8&83#7@8")){
														isTransactionDataOk = false;
													}
													else if(voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6")){
														isAlreadyAnsweredOrOtherProblem = true;
													}
												}
											}
											else{
												if(voAgAnswerInAnswersNode == null){
													isTransactionDataOk = false;
												}
												else{
													if(voAgAnswerInAnswersNode.equals("qr$we8&83#7@8")){
														isTransactionDataOk = false;
													}
													else if(voAgAnswerInAnswersNode.equals("efha7^K#cjD$S*6")){
														isAlreadyAnsweredOrOtherProblem = true;
													}
												}
											}
											
											if(!isAlreadyAnsweredOrOtherProblem){
												if(isTransactionDataOk){
													List<String> guardValueList = null;
													List<String> guardValueList2 = null;
													if(voAgIsNewStyle){
														guardValueList = Arrays.asList(
																voAgAbbrevNodeKey,
																voAgVotesFor,
																voAgVotesAgainst,
																voAgQueryAuthor,
																voAgAnswerAuthor,
																voAgQueryAuthorAbbrevName 
																);
														guardValueList2 = Arrays.asList(
																voAgVotesFor,
																voAgVotesAgainst,
																voAgQueryAuthor,
																voAgAnswerAuthor
																);
													}
													else{
														guardValueList = Arrays.asList(
																voAgAnswerInAnswersNode,
																voAgAbbrevNodeKey,
																voAgVotesFor,
																voAgVotesAgainst,
																voAgQueryAuthor,
																voAgAnswerAuthor,
																voAgQueryAuthorAbbrevName,
																voAgRefCountLastIndex, 
																voAgRefTotCountLastIndex
																);
														guardValueList2 = Arrays.asList(
																voAgVotesFor,
																voAgVotesAgainst,
																voAgQueryAuthor,
																voAgAnswerAuthor
																);
													}
													for(int i = 0; i < guardValueList.size(); i++){
														if(guardValueList.get(i) == null){
															isTransactionDataOk = false;
														}
														else if(guardValueList.get(i).equals("qr$we8&83#7@8")){
															isTransactionDataOk = false;
														}
													}
													for(int i = 0; i < guardValueList2.size(); i++){
														if(guardValueList2.get(i) == null){
															isTransactionDataOk = false;
														}
														else if(guardValueList2.get(i).equals("qr$we8&83#7@8")){
															isTransactionDataOk = false;
														}
														else if(guardValueList2.get(i).equals("efha7^K#cjD$S*6")){
															isTransactionDataOk = false;
														}
													}
												}
											}
											if(isAlreadyAnsweredOrOtherProblem){
												releaseBusyFlag(new BusyFlagReleaseCallback(){
													@Override
													public void busyFlagReleaseFinished(boolean isSuccess){
														voAgWholeMethodLatch.countDown();
														if(voteFromNotification){	
															synchronized(UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){ UnknownAbbrevsStorage.getInstance().answerToNotify = null; }
														}
														else{
															synchronized(UnknownAbbrevsStorage.getInstance().answerToAskForGuard){ UnknownAbbrevsStorage.getInstance().answerToAskFor = null; }
														}														
														synchronized(observersGuard){
															if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification){
																observers.get("BaseBrowserActivity").onVotedAgainst(true);
															}
															else if(observers.containsKey("CheckDBService")){
																observers.get("CheckDBService").onVotedAgainst(true);
															} 
														}
														synchronized(firebaseLocalDAOGuard){ firebaseLocalDAO.deleteAnswer(abbrevName); }
														if(voteFromNotification){
															if(voAgQueryAuthor != null){
																if(!voAgQueryAuthor.equals("efha7^K#cjD$S*6") && !voAgQueryAuthor.equals("qr$we8&83#7@8")){
																	removeNotifyFromUserNode(voAgQueryAuthor);
																}
															}
														}
													}
												});
											}
											else if(!isTransactionDataOk){
												releaseBusyFlag(new BusyFlagReleaseCallback(){
													@Override
													public void busyFlagReleaseFinished(boolean isSuccess){
														voAgWholeMethodLatch.countDown();
														if(voteFromNotification){
															synchronized(UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){ UnknownAbbrevsStorage.getInstance().answerToNotify = null; }
														}
														else{
															synchronized(UnknownAbbrevsStorage.getInstance().answerToAskForGuard){ UnknownAbbrevsStorage.getInstance().answerToAskFor = null; }
														}													
														synchronized(observersGuard){
															if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification){
																observers.get("BaseBrowserActivity").onVotedAgainst(false);
															}
															else if(observers.containsKey("CheckDBService")){
																observers.get("CheckDBService").onVotedAgainst(false);
															} 
														}															
													}
												});
											}
											else{
												boolean isEmptyTransaction = false;
												boolean timestampsKeyProblem = false;
												voAgAddMap = new HashMap<String, Object>();
												synchronized(voAgListenersGuard){
													if(isNotifyingNewAnswer){ 
														if(!voAgQueryAuthorAbbrevName.equals("efha7^K#cjD$S*6")){
															voAgIsEmptyVoting = false;
														}
														else{
															voAgIsEmptyVoting = true;
														}
													}
													else{
														voAgIsEmptyVoting = false;
													}
													boolean isLocalIpixUser = false;
													synchronized(UnknownAbbrevsStorage.getInstance().userInfoGuard){
														if(voteFromNotification) isLocalIpixUser = isIpixUser;
														else{
															isLocalIpixUser = (UnknownAbbrevsStorage.getInstance().isIpixUser == 1) ? true : false;
														}
													}
													if(voAgIsEmptyVoting){
														voAgAddMap.put("Users/" + UserID + "/Notify", null);
														UnknownAbbrevsStorage.getInstance().answerToNotify = null;
													}
													else{
														int votesForInteger = Integer.valueOf(voAgVotesFor);
														int votesAgainstInteger = Integer.valueOf(voAgVotesAgainst);
														if(votesForInteger >= 0 && votesAgainstInteger >= 0){
															int ok = votesForInteger - (votesAgainstInteger + 1);
															if(ok <= -2 || isLocalIpixUser){
																voAgAddMap.put("Users/" + voAgAnswerAuthor + "/ServiceAvailable", "0");
																voAgAddMap.put("Users/" + voAgAnswerAuthor + "/AdFreq", "1");
																if(voAgIsNewStyle) voAgAddMap.put("Users/" + voAgAnswerAuthor + "/AnswerName/" + voAgAbbrevNodeKey, null);
																else voAgAddMap.put("Users/" + voAgAnswerAuthor + "/AnswerName/" + abbrevName, null);
																voAgAddMap.put("Users/" + voAgQueryAuthor + "/Notify", null);
																if(voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6")){
																	String timestampKey = FirebaseDatabase.getInstance().getReference().
																	child(languageShortcut).
																	child("AbbrevsTimestamps").
																	push().
																	getKey();
																	if(timestampKey == null) timestampsKeyProblem = true;
																	else if(timestampKey.isEmpty()) timestampsKeyProblem = true;
																	else{
																		voAgAddMap.put("AbbrevsTimestamps/" + timestampKey + "/" + "Created", ServerValue.TIMESTAMP);
																		voAgAddMap.put("AbbrevsTimestamps/" + timestampKey + "/" + "AbbrevName", abbrevName);
																		voAgAddMap.put("AbbrevKeyMap/" + timestampKey, abbrevName);
																	}
																} else{ //ak existuje
																	voAgAddMap.put("AbbrevsTimestamps/" + voAgAbbrevNodeKey + "/Created", ServerValue.TIMESTAMP);
																	voAgAddMap.put("AbbrevsTimestamps/" + voAgAbbrevNodeKey + "/AbbrevName", abbrevName);
																	voAgAddMap.put("AbbrevKeyMap/" + voAgAbbrevNodeKey, abbrevName);
																}
																if(voAgIsNewStyle){
																	voAgAddMap.put("AnswersTimestamps/" + voAgAbbrevNodeKey, null);
																	voAgAddMap.put("SyncCandidatesTimestamps/" + voAgAbbrevNodeKey, null);
																	voAgAddMap.put("SyncAbbrevsTimestamps/" + voAgAbbrevNodeKey, null);
																	voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/AnswerAuthor", null);
																	voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/AnswerContent", null);
																	voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/VotesFor", null);
																	voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/VotesAgainst", null);
																} else{
																	voAgAddMap.put("Answers/" + abbrevName, null);
																	if(!voAgAbbrevNodeKey.equals("efha7^K#cjD$S*6")){
																		voAgAddMap.put("AnswersTimestamps/" + voAgAbbrevNodeKey, null);
																		voAgAddMap.put("SyncCandidatesTimestamps/" + voAgAbbrevNodeKey, null);
																		voAgAddMap.put("SyncAbbrevsTimestamps/" + voAgAbbrevNodeKey, null);
																	}
																	voAgAddMap.put("Abbrevs/" + abbrevName + "/AnswerAuthor", null);
																	voAgAddMap.put("Abbrevs/" + abbrevName + "/AnswerContent", null);
																	voAgAddMap.put("Abbrevs/" + abbrevName + "/VotesFor", null);
																	voAgAddMap.put("Abbrevs/" + abbrevName + "/VotesAgainst", null);
																	voAgAddMap.put("Abbrevs/" + abbrevName + "/RefusalsCount", "0");
																}
															}
															else{
																if(voAgIsNewStyle) voAgAddMap.put("Abbrevs/" + voAgAbbrevNodeKey + "/VotesAgainst", String.valueOf(votesAgainstInteger + 1));
																else voAgAddMap.put("Abbrevs/" + abbrevName + "/VotesAgainst", String.valueOf(votesAgainstInteger + 1));
																synchronized(firebaseLocalDAOGuard){ firebaseLocalDAO.deleteAnswer(abbrevName); }
															}
															if(isNotifyingNewAnswer){
																voAgAddMap.put("Users/" + UserID + "/Notify", null);
															}
														}
													}
													// Pripocitanie refusal countu
													if(voAgAddMap.containsKey("Abbrevs/" + abbrevName + "/RefusalsCount") && !voAgIsNewStyle){
														if(!voAgRefCountLastIndex.equals("efha7^K#cjD$S*6")){
															int refCountInt = Integer.valueOf(voAgRefCountLastIndex);
															voAgAddMap.put("RefusalsCounter/0/" + String.valueOf(refCountInt + 1), abbrevName);
														}
														else{
															voAgAddMap.put("RefusalsCounter/0/0", abbrevName);
															if(!voAgRefTotCountLastIndex.equals("efha7^K#cjD$S*6")){
																int refTotCountInt = Integer.valueOf(voAgRefTotCountLastIndex);
																voAgAddMap.put("RefusalsTotalCount/" + String.valueOf(refTotCountInt + 1), "0");
															}
															else{
																voAgAddMap.put("RefusalsTotalCount/0", "0");
															}
														}
													}
													
													// Čas poslednej zmeny a identifikátor writera
													voAgAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
													voAgAddMap.put("BusyFlag/WriterID", UserID);
												}
												if(timestampsKeyProblem){
													voAgAddMap = null;
												}
												if(voAgAddMap != null){
													if(!voAgAddMap.isEmpty()){
														writeInFirebaseDB(voAgAddMap, new WriteInFirebaseCallback(){
															@Override
															public void writeFail(){
																releaseBusyFlag(new BusyFlagReleaseCallback(){
																	@Override
																	public void busyFlagReleaseFinished(boolean isSuccess){
																		voAgWholeMethodLatch.countDown();
																		if(voteFromNotification){						
																			synchronized(UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){ UnknownAbbrevsStorage.getInstance().answerToNotify = null; }
																		}
																		else{
																			synchronized(UnknownAbbrevsStorage.getInstance().answerToAskForGuard){ UnknownAbbrevsStorage.getInstance().answerToAskFor = null; }
																		}													
																		synchronized(observersGuard){
																			if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification){
																				observers.get("BaseBrowserActivity").onVotedAgainst(false);
																			}
																			else if(observers.containsKey("CheckDBService")){
																				observers.get("CheckDBService").onVotedAgainst(false);
																			} 
																		}
																	}
																});			
															}
															@Override
															public void writeSuccess(){
																releaseBusyFlag(new BusyFlagReleaseCallback(){
																	@Override
																	public void busyFlagReleaseFinished(boolean isSuccess){
																		voAgWholeMethodLatch.countDown();
																		if(voteFromNotification){
																			synchronized(UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){ UnknownAbbrevsStorage.getInstance().answerToNotify = null; }
																		}
																		else{
																			synchronized(UnknownAbbrevsStorage.getInstance().answerToAskForGuard){ UnknownAbbrevsStorage.getInstance().answerToAskFor = null; }
																		}													
																		synchronized(observersGuard){
																			if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification){
																				observers.get("BaseBrowserActivity").onVotedAgainst(true);
																			}
																			else if(observers.containsKey("CheckDBService")){
																				observers.get("CheckDBService").onVotedAgainst(true);
																			} 
																		}
																	}
																});
															}
														});
													}
													else{
														isEmptyTransaction = true;
													}
												}
												else{
													isEmptyTransaction = true;
												}
												if(isEmptyTransaction){
													releaseBusyFlag(new BusyFlagReleaseCallback(){
														@Override
														public void busyFlagReleaseFinished(boolean isSuccess){
															voAgWholeMethodLatch.countDown();
															if(voteFromNotification){		
																synchronized(UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){ UnknownAbbrevsStorage.getInstance().answerToNotify = null; }
															}
															else{
																synchronized(UnknownAbbrevsStorage.getInstance().answerToAskForGuard){ UnknownAbbrevsStorage.getInstance().answerToAskFor = null; }
															}															
															synchronized(observersGuard){
																if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification){
																	observers.get("BaseBrowserActivity").onVotedAgainst(false);
																}
																else if(observers.containsKey("CheckDBService")){
																	observers.get("CheckDBService").onVotedAgainst(false);
																} 
															}
														}	
													});
												}
											}
										}
										else{
											releaseBusyFlag(new BusyFlagReleaseCallback(){
												@Override
												public void busyFlagReleaseFinished(boolean isSuccess){
													voAgWholeMethodLatch.countDown();
													if(voteFromNotification){
														synchronized(UnknownAbbrevsStorage.getInstance().answerToNotifyGuard){ UnknownAbbrevsStorage.getInstance().answerToNotify = null; }
													}
													else{
														synchronized(UnknownAbbrevsStorage.getInstance().answerToAskForGuard){ UnknownAbbrevsStorage.getInstance().answerToAskFor = null; }
													}													
													synchronized(observersGuard){
														if(observers.containsKey("BaseBrowserActivity") && !voteFromNotification){
															observers.get("BaseBrowserActivity").onVotedAgainst(false);
														}
														else if(observers.containsKey("CheckDBService")){
															observers.get("CheckDBService").onVotedAgainst(false);
														}
													}
												}
											});
										}
								}	
								return null;
							}
						}.execute();
					}
				});
			}
		}).start();
	}

    /**
     * Accepts a sync candidate: reads the listener results from the database, decides whether
     * the abbreviation is accepted, writes the result and releases the busy flag.
     */
    public void onSyncCandAccept(final String abbrevName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits until the construction step has finished before anything else runs.
                // Without it, languageShortcut and the DAO may not be ready yet.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {

                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }
                }
                // Calls to onSyncCandAccept are serialised because they share the synCanAcc
                // fields. A second call waits for the previous one to release this latch.
                synchronized (synCanAccWholeMethodLatchGuard) {
                    if (synCanAccWholeMethodLatch != null && synCanAccWholeMethodLatch.getCount() > 0) {
                        try {

                            synCanAccWholeMethodLatch.await();
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }
                    // The new latch is created while still holding the guard, so the next call
                    // blocks until this call counts it down. Every exit path below must count it
                    // down exactly once, or later calls wait forever.
                    synCanAccWholeMethodLatch = new CountDownLatch(1);
                }

                synCanAccSyncCandTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            HashMap<String, String> map = null;
                                            ArrayList list = null;
                                            int whichType = -1;
                                            try {
                                                map = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    list = (ArrayList) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (map != null) {
                                                        if (!map.isEmpty()) {
                                                            for (Map.Entry<String, String> set :
                                                                    map.entrySet()) {
                                                                // Only the last entry's key is kept. With an equalTo
                                                                // query on one abbreviation, the map is expected to
                                                                // hold one entry.
                                                                synCanAccAbbrevNodeKey = set.getKey();
                                                            }
                                                        } else
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    // Firebase returns children with integer keys as a
                                                    // list, with null in the gaps. One element means the
                                                    // matched child is "0". Two elements mean the match
                                                    // sits at index 1 with a null at index 0, so the key
                                                    // is "1".
                                                    list = (ArrayList<String>) dataSnapshot.getValue();
                                                    if (list != null) {
                                                        if (list.size() == 1)
                                                            synCanAccAbbrevNodeKey = "0";
                                                        else if(list.size() == 2)
                                                            synCanAccAbbrevNodeKey = "1";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    // A value that is neither a map nor a list falls
                                                    // back to the key of the snapshot itself.
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    } else
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    // The listener and its timeout thread can both reach this
                                    // latch. The count check keeps the latch at one release per
                                    // call.
                                    if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0)
                                        synCanAccSyncCandTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    // This marker is the read-error value. The check lists further
                                    // down treat it as a failure.
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandTimestampsListenerLatch.getCount() > 0)
                                    synCanAccSyncCandTimestampsListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanAccAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists()) {
                                            HashMap<String, String> map = null;
                                            ArrayList list = null;
                                            int whichType = -1;
                                            try {
                                                map = (HashMap<String, String>) dataSnapshot.getValue();
                                                whichType = 0;
                                            } catch (ClassCastException e1) {
                                                try {
                                                    list = (ArrayList) dataSnapshot.getValue();
                                                    whichType = 1;
                                                } catch (ClassCastException e2) {
                                                    whichType = -1;
                                                }
                                            }
                                            switch (whichType) {
                                                case 0:
                                                    if (map != null) {
                                                        if (!map.isEmpty()) {
                                                            for (Map.Entry<String, String> set :
                                                                    map.entrySet()) {
                                                                synCanAccAbbrevNodeKey = set.getKey();
                                                            }
                                                        } else
                                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                case 1:
                                                    list = (ArrayList<String>) dataSnapshot.getValue();
                                                    if (list != null) {
                                                        if (list.size() == 1)
                                                            synCanAccAbbrevNodeKey = "0";
                                                        else if(list.size() == 2)
                                                            synCanAccAbbrevNodeKey = "1";
                                                    } else
                                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                    break;
                                                default:
                                                    synCanAccAbbrevNodeKey = dataSnapshot.getKey();
                                                    break;
                                            }
                                        } else
                                            synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    } else
                                        synCanAccAbbrevNodeKey = "efha7^K#cjD$S*6";

                                    if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0)
                                        synCanAccAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                if (synCanAccAbbrevKeyMapListenerLatch.getCount() > 0)
                                    synCanAccAbbrevKeyMapListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanAccSyncCandidatesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    if (dataSnapshot != null) {
                                        if (dataSnapshot.exists())
                                            synCanAccAbbrevInSyncCandidates = dataSnapshot.getKey();
                                        else
                                            synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                    } else
                                        synCanAccAbbrevInSyncCandidates = "efha7^K#cjD$S*6";

                                    if (synCanAccSyncCandidatesListenerLatch.getCount() > 0)
                                        synCanAccSyncCandidatesListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanAccListenersGuard) {
                                    synCanAccAbbrevInSyncCandidates = "qr$we8&83#7@8";
                                }
                                if (synCanAccSyncCandidatesListenerLatch.getCount() > 0)
                                    synCanAccSyncCandidatesListenerLatch.countDown();
                            }
                        }).start();
                    }
                };

                synCanAccContainsSignsLatch = new CountDownLatch(1);

                // The style decides which database nodes are read. It must be known before the
                // busy flag is set, so this thread blocks until the callback arrives.
                containsSigns(abbrevName, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean containsSigns) {
                        synCanAccIsNewStyle = containsSigns;
                        synCanAccContainsSignsLatch.countDown();
                    }
                });
                try {

                    synCanAccContainsSignsLatch.await();
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }

                // Results from the previous call are reset. A new timeout flag is used so an old
                // timeout thread cannot fail this attempt.
                synCanAccBusyFlagTransactionResult = -1;
                synchronized (synCanAccListenersTimeoutGuard) {
                    synCanAccListenersTimeout = new ListenerTimeoutFlag();
                }

                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        // The waits below block, so they run on a background thread instead of the
                        // thread delivering the busy-flag callback.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // single pass; break leaves it early
                                do {

                                    // Listeners are attached while holding
                                    // synCanAccListenersGuard. Their callbacks take the same lock,
                                    // so no result can be stored or counted down before its latch
                                    // and timeout thread exist.
                                    synchronized (synCanAccListenersGuard) {
                                        if (synCanAccIsNewStyle) {

                                            synCanAccSyncCandTimestampsListenerLatch = new CountDownLatch(1);

                                            // All timeout threads of one call share one
                                            // ListenerTimeoutFlag. If any listener takes longer
                                            // than the timeout, the whole attempt is reported as a
                                            // failure.
                                            synCanAccSyncCandTimestampsListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandTimestampsListenerLatch);

                                            // New style: the candidate's key comes from
                                            // SyncCandidatesTimestamps, found by matching
                                            // AbbrevName.
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidatesTimestamps").orderByChild("AbbrevName").equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandTimestampsListener);

                                            synCanAccSyncCandTimestampsListenerTimeoutThread.start();
                                        } else {

                                            synCanAccAbbrevKeyMapListenerLatch = new CountDownLatch(1);

                                            synCanAccAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccAbbrevKeyMapListenerLatch);

                                            // Old style: two reads are made, the key map entry
                                            // whose value is the abbreviation and the
                                            // SyncCandidates child named after it. Both must
                                            // finish before the result is decided.
                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").orderByValue().equalTo(abbrevName).addListenerForSingleValueEvent(synCanAccAbbrevKeyMapListener);

                                            synCanAccAbbrevKeyMapListenerTimeoutThread.start();

                                            synCanAccSyncCandidatesListenerLatch = new CountDownLatch(1);

                                            synCanAccSyncCandidatesListenerTimeoutThread = new ListenerTimeoutThread(synCanAccListenersTimeout, synCanAccListenersTimeoutGuard, synCanAccSyncCandidatesListenerLatch);

                                            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncCandidates").child(abbrevName).addListenerForSingleValueEvent(synCanAccSyncCandidatesListener);

                                            synCanAccSyncCandidatesListenerTimeoutThread.start();
                                        }
                                    }

                                    // The latches are read again on every pass, so each wait uses
                                    // the latch created for this call. Latches of the branch not
                                    // taken stay null (or hold an earlier call's latch) and a null
                                    // entry is skipped.
                                    List<CountDownLatch> latches = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                    for (int i = 0; i < latches.size(); i++) {
                                        latches = Arrays.asList(synCanAccSyncCandTimestampsListenerLatch, synCanAccAbbrevKeyMapListenerLatch, synCanAccSyncCandidatesListenerLatch);
                                        if (latches.get(i) != null) {
                                            try {

                                                latches.get(i).await();
                                            } catch (InterruptedException e) {

                                                e.printStackTrace();
                                                break;
                                            }
                                        }
                                    }

                                    boolean timeoutFlag;
                                    synchronized (synCanAccListenersTimeoutGuard) {
                                        timeoutFlag = synCanAccListenersTimeout.getFlag();
                                    }
                                    // Reached after every started listener has either answered or
                                    // timed out. A timeout skips to the failure release at the
                                    // end.
                                    if (!timeoutFlag) {
                                        boolean noErrors = true;
                                        boolean fakeVoting = false;
                                        // If neither lookup found the abbreviation, the vote is
                                        // treated as already settled. The busy flag is released,
                                        // the observer is told it was accepted, and the local sync
                                        // candidate is deleted without writing anything.
                                        if (synCanAccAbbrevInSyncCandidates == null && synCanAccAbbrevNodeKey == null)
                                            fakeVoting = true;
                                        else if (synCanAccAbbrevInSyncCandidates != null && synCanAccAbbrevNodeKey == null) {
                                            if (synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))
                                                fakeVoting = true;
                                        } else if (synCanAccAbbrevInSyncCandidates == null) {
                                            if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6"))
                                                fakeVoting = true;
                                        } else if (synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6") && synCanAccAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))
                                            fakeVoting = true;
                                        if (!fakeVoting && noErrors) {
                                            List<String> errorNullCheckList, noDataCheckList;
                                            // New style checks only the node key. Old style needs
                                            // both values free of errors, and the SyncCandidates
                                            // entry must actually exist.
                                            if (synCanAccIsNewStyle) {
                                                errorNullCheckList = Arrays.asList(synCanAccAbbrevNodeKey);
                                                noDataCheckList = Arrays.asList(synCanAccAbbrevNodeKey);
                                            } else {
                                                errorNullCheckList = Arrays.asList(synCanAccAbbrevNodeKey, synCanAccAbbrevInSyncCandidates);
                                                // The key map entry may be missing (no-data marker)
                                                // without failing. In that case a new key is pushed
                                                // further down.
                                                noDataCheckList = Arrays.asList(synCanAccAbbrevInSyncCandidates);
                                            }
                                            for (int i = 0; i < errorNullCheckList.size(); i++) {
                                                if (errorNullCheckList.get(i) == null)
                                                    noErrors = false;
                                                else if (errorNullCheckList.get(i).equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                            }
                                            for (int i = 0; i < noDataCheckList.size(); i++) {
                                                if (noDataCheckList.get(i) == null)
                                                    noErrors = false;
                                                else if (noDataCheckList.get(i).equals("qr$we8&83#7@8"))
                                                    noErrors = false;
                                                else if (noDataCheckList.get(i).equals("efha7^K#cjD$S*6"))
                                                    noErrors = false;
                                            }
                                        }
                                        if (fakeVoting) {
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    synCanAccWholeMethodLatch.countDown();

                                                    // The observer is looked up under observersGuard,
                                                    // and only a registered BaseBrowserActivity is
                                                    // notified.
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity"))
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                    }

                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                    }
                                                }
                                            });
                                            // Each break leaves the single-pass loop, so the
                                            // timeout release at the bottom is not run a second
                                            // time.
                                            break;
                                        }
                                        // Any null or error value ends the attempt. The busy flag
                                        // is released and the observer is told it was not
                                        // accepted.
                                        if (!noErrors) {
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    synCanAccWholeMethodLatch.countDown();

                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity"))
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                    }
                                                }
                                            });
                                            break;
                                        }
                                        boolean emptyMap = false, keyProblem = false;
                                        synCanAccAddMap = new HashMap<>();
                                        if (synCanAccIsNewStyle) {

                                            // New style reuses the candidate's existing timestamp
                                            // key as the key of the accepted abbreviation.
                                            String pushKey = synCanAccAbbrevNodeKey;

                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/Created", ServerValue.TIMESTAMP);

                                            synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/AbbrevName", abbrevName);

                                            // In a Firebase multi-path update a null value removes
                                            // that path, so the candidate entry is deleted in the
                                            // same write.
                                            synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                        } else {

                                            synCanAccAddMap.put("SyncAbbrevs/" + abbrevName, "0");
                                            String pushKey = synCanAccAbbrevNodeKey;
                                            // With no key map entry, a fresh key is generated
                                            // locally by push() and the mapping is added in the
                                            // same update.
                                            if (pushKey.equals("efha7^K#cjD$S*6")) {
                                                pushKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevKeyMap").push().getKey();
                                                synCanAccAddMap.put("AbbrevKeyMap/" + pushKey, abbrevName);
                                            }
                                            // Without a usable key the timestamp entries cannot be
                                            // written, so the whole update is dropped below.
                                            if (pushKey == null)
                                                keyProblem = true;
                                            else if (pushKey.isEmpty())
                                                keyProblem = true;
                                            else {
                                                synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/Created", ServerValue.TIMESTAMP);

                                                synCanAccAddMap.put("SyncAbbrevsTimestamps/" + pushKey + "/AbbrevName", abbrevName);
                                            }

                                            synCanAccAddMap.put("SyncCandidates/" + abbrevName, null);

                                            // The timestamp nodes keyed by the old key are removed
                                            // only when a real key existed.
                                            if (!synCanAccAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                synCanAccAddMap.put("SyncCandidatesTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                synCanAccAddMap.put("AnswersTimestamps/" + synCanAccAbbrevNodeKey, null);
                                                synCanAccAddMap.put("AbbrevsTimestamps/" + synCanAccAbbrevNodeKey, null);
                                            }


                                        }

                                        // The busy flag's last change and writer are stamped in
                                        // the same update, so the release that follows matches
                                        // this writer.
                                        synCanAccAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                        synCanAccAddMap.put("BusyFlag/WriterID", UserID);

                                        // A key problem discards the map. This ends in the
                                        // emptyMap branch, which reports a failure.
                                        if (keyProblem)
                                            synCanAccAddMap = null;
                                        if (synCanAccAddMap != null) {
                                            if (!synCanAccAddMap.isEmpty())
                                                writeInFirebaseDB(synCanAccAddMap, new WriteInFirebaseCallback() {
                                                    @Override
                                                    public void writeSuccess() {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {

                                                                synCanAccWholeMethodLatch.countDown();

                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity"))
                                                                        observers.get("BaseBrowserActivity").onSyncCandAccepted(true);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail() {
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {

                                                                synCanAccWholeMethodLatch.countDown();

                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity"))
                                                                        observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            else
                                                emptyMap = true;
                                        } else
                                            emptyMap = true;
                                        if (emptyMap) {
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {

                                                    synCanAccWholeMethodLatch.countDown();

                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity"))
                                                            observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }

                                    // Reached only on listener timeout, since every other path
                                    // breaks out earlier.
                                    releaseBusyFlag(new BusyFlagReleaseCallback() {
                                        @Override
                                        public void busyFlagReleaseFinished(boolean isSuccess) {

                                            synCanAccWholeMethodLatch.countDown();

                                            synchronized (observersGuard) {
                                                if (observers.containsKey("BaseBrowserActivity"))
                                                    observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                                            }
                                        }
                                    });
                                } while (false);
                                return null;
                            }

                        }.execute();
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The flag was not acquired, so nothing is released. Only the method latch
                        // is freed and a failure is reported.
                        synCanAccWholeMethodLatch.countDown();

                        synchronized (observersGuard) {
                            if (observers.containsKey("BaseBrowserActivity"))
                                observers.get("BaseBrowserActivity").onSyncCandAccepted(false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Rejects the sync candidate abbrevName on a background thread. The steps are: wait for
     * construction, wait for any earlier reject, detect the abbreviation style, take the busy
     * flag, run the chain of reads, then write or skip, release the flag and notify
     * "BaseBrowserActivity" with true or false.
     */
    public void onSyncCandReject(final String abbrevName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Synchronization of the entire method with other methods
                synchronized (constructWholeMethodLatchGuard) {
                    // Holds the whole reject until a pending construction step has counted its
                    // latch down. A null or finished latch does not wait.
                    if ((constructWholeMethodLatch != null) && (constructWholeMethodLatch.getCount() > 0)) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Synchronization of the whole method with duplicate calls
                synchronized (synCanRejWholeMethodLatchGuard) {
                    // Waits while holding the guard, so concurrent rejects queue up one by one.
                    // The latch is replaced only after the previous run has counted it down.
                    if ((synCanRejWholeMethodLatch != null) && (synCanRejWholeMethodLatch.getCount() > 0)) {
                        try {
                            synCanRejWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reset the whole method synchronization object
                    synCanRejWholeMethodLatch = new CountDownLatch(1);
                }

                // Construct the listener methods

                synCanRejRefCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // The listener work runs on its own thread so that taking
                        // synCanRejListenersGuard, and starting further queries, does not happen
                        // on the thread Firebase delivers callbacks on.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> refCountHashMap = null;
                                        ArrayList<String> refCountArrayList;
                                        List<String> refCountList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            refCountHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                refCountArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((refCountHashMap != null) && (!refCountHashMap.isEmpty())) {
                                                    // The query uses orderByKey().limitToLast(1), so the
                                                    // map holds at most the newest entry. The loop keeps
                                                    // whatever key it visits last. With one entry that
                                                    // key is the highest refusal index.
                                                    for (Map.Entry<String, String> entry : refCountHashMap.entrySet()) {
                                                        // Save key (last key)
                                                        synCanRejRefCountLastIndex = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                refCountList = (List<String>) dataSnapshot.getValue();
                                                // Save the last index of zero if only one value or of one if only two values
                                                if (refCountList != null) {
                                                    // Firebase returns integer-keyed children as a list
                                                    // indexed by key, with gaps filled by null. With
                                                    // limitToLast(1), a size of 1 means the only key is
                                                    // "0", and a size of 2 means the key is "1" with a
                                                    // null at index 0. Any other size leaves the field
                                                    // at its reset value of null, and the null check
                                                    // later blocks the write.
                                                    if (refCountList.size() == 1) {
                                                        // Save the last index
                                                        synCanRejRefCountLastIndex = "0";
                                                    } else if (refCountList.size() == 2) {
                                                        // Save the last index
                                                        synCanRejRefCountLastIndex = "1";
                                                    }
                                                } else {
                                                    synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            // If the value is neither a map nor a list, the
                                            // snapshot's own key is stored as the index.
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejRefCountLastIndex = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejRefCountLastIndex = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejRefCountListenerLatch.getCount() > 0) {
                                        synCanRejRefCountListenerLatch.countDown();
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
                                // After a read error the field holds the error marker, which
                                // blocks the write in the later checks.
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejRefCountLastIndex = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejRefCountListenerLatch.getCount() > 0) {
                                    synCanRejRefCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejRefTotCountListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> refTotCountHashMap = null;
                                        ArrayList<String> refTotCountArrayList;
                                        List<String> refTotCountList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            refTotCountHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                refTotCountArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((refTotCountHashMap != null) && (!refTotCountHashMap.isEmpty())) {
                                                    for (Map.Entry<String, String> entry : refTotCountHashMap.entrySet()) {
                                                        // Save key (last key)
                                                        synCanRejRefTotCountLastIndex = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                refTotCountList = (List<String>) dataSnapshot.getValue();
                                                // Save the last index of zero if only one value or of one if only two values
                                                if (refTotCountList != null) {
                                                    if (refTotCountList.size() == 1) {
                                                        // Save the last index
                                                        synCanRejRefTotCountLastIndex = "0";
                                                    } else if (refTotCountList.size() == 2) {
                                                        // Save the last index
                                                        synCanRejRefTotCountLastIndex = "1";
                                                    }
                                                } else {
                                                    synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejRefTotCountLastIndex = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejRefTotCountLastIndex = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejRefTotCountListenerLatch.getCount() > 0) {
                                        synCanRejRefTotCountListenerLatch.countDown();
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
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejRefTotCountLastIndex = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejRefTotCountListenerLatch.getCount() > 0) {
                                    synCanRejRefTotCountListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejAbbrevKeyMapListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> abbrevKeyMapHashMap = null;
                                        ArrayList<String> abbrevKeyMapArrayList;
                                        List<String> abbrevKeyMapList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            abbrevKeyMapHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                abbrevKeyMapArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((abbrevKeyMapHashMap != null) && (!abbrevKeyMapHashMap.isEmpty())) {
                                                    for (Map.Entry<String, String> entry : abbrevKeyMapHashMap.entrySet()) {
                                                        synCanRejAbbrevNodeKey = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                abbrevKeyMapList = (List<String>) dataSnapshot.getValue();
                                                if (abbrevKeyMapList != null) {
                                                    if (abbrevKeyMapList.size() == 1) {
                                                        synCanRejAbbrevNodeKey = "0";
                                                    } else if (abbrevKeyMapList.size() == 2) {
                                                        synCanRejAbbrevNodeKey = "1";
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejAbbrevNodeKey = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejAbbrevKeyMapListenerLatch.getCount() > 0) {
                                        synCanRejAbbrevKeyMapListenerLatch.countDown();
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
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejAbbrevKeyMapListenerLatch.getCount() > 0) {
                                    synCanRejAbbrevKeyMapListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejSyncCandidatesTimestampsListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Turn off the timer
                                synchronized (synCanRejListenersTimeoutGuard) {
                                    synCanRejSyncCandidatesTimestampsListenerTimeoutThread.turnedOff = true;
                                }
                                // Read relevant values
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Typecasting variables
                                        HashMap<String, String> abbrevKeyMapHashMap = null;
                                        ArrayList<String> abbrevKeyMapArrayList;
                                        List<String> abbrevKeyMapList;

                                        // Cast value so most likely to succeed is on top
                                        int castType = -1;
                                        try {
                                            abbrevKeyMapHashMap = (HashMap<String, String>) dataSnapshot.getValue();
                                            castType = 0;
                                        } catch (ClassCastException e1) {
                                            try {
                                                abbrevKeyMapArrayList = (ArrayList<String>) dataSnapshot.getValue();
                                                castType = 1;
                                            } catch (ClassCastException e2) {
                                                castType = -1;
                                            }
                                        }
                                        switch (castType) {
                                            case 0: {
                                                // HashMap returned
                                                if ((abbrevKeyMapHashMap != null) && (!abbrevKeyMapHashMap.isEmpty())) {
                                                    for (Map.Entry<String, String> entry : abbrevKeyMapHashMap.entrySet()) {
                                                        synCanRejAbbrevNodeKey = entry.getKey();
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            case 1: {
                                                // ArrayList returned
                                                abbrevKeyMapList = (List<String>) dataSnapshot.getValue();
                                                if (abbrevKeyMapList != null) {
                                                    if (abbrevKeyMapList.size() == 1) {
                                                        synCanRejAbbrevNodeKey = "0";
                                                    } else if (abbrevKeyMapList.size() == 2) {
                                                        synCanRejAbbrevNodeKey = "1";
                                                    }
                                                } else {
                                                    synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                                }
                                                break;
                                            }
                                            default: {
                                                // Neither HashMap or ArrayList
                                                synCanRejAbbrevNodeKey = dataSnapshot.getKey();
                                            }
                                        }
                                    } else {
                                        synCanRejAbbrevNodeKey = "efha7^K#cjD$S*6";
                                    }
                                    // Trigger the next listener in the execution chain
                                    boolean timeoutFlag;
                                    synchronized (synCanRejListenersTimeoutGuard) {
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }
                                    // The next chain stage is queried only when no timer has fired
                                    // and the abbreviation's node key was found. Otherwise the
                                    // later latches stay null and the awaiting loop skips them.
                                    // For old style abbreviations this listener only records the
                                    // key.
                                    if ((!timeoutFlag) && (!synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6"))) {
                                        if (synCanRejIsNewStyle) {
                                            // New method
                                            synCanRejAnswerAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejAnswerAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(synCanRejAbbrevNodeKey)
                                                    .child("AnswerAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejAnswerAuthorListener);
                                            synCanRejAnswerAuthorListenerTimeoutThread.start();
                                            synCanRejQueryAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejQueryAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(synCanRejAbbrevNodeKey)
                                                    .child("QueryAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejQueryAuthorListener);
                                            synCanRejQueryAuthorListenerTimeoutThread.start();
                                        }
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejSyncCandidatesTimestampsListenerLatch.getCount() > 0) {
                                        synCanRejSyncCandidatesTimestampsListenerLatch.countDown();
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
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAbbrevNodeKey = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                while (synCanRejSyncCandidatesTimestampsListenerLatch.getCount() > 0) {
                                    synCanRejSyncCandidatesTimestampsListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejSyncCandidatesListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Turn off the timer
                                synchronized (synCanRejListenersTimeoutGuard) {
                                    synCanRejSyncCandidatesListenerTimeoutThread.turnedOff = true;
                                }
                                // Read relevant values
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // Only the key of the snapshot is stored, which is the
                                        // abbreviation name itself.
                                        synCanRejAbbrevInSyncCandidates = dataSnapshot.getKey();
                                    } else {
                                        synCanRejAbbrevInSyncCandidates = "efha7^K#cjD$S*6";
                                    }
                                    boolean timeoutFlag;
                                    synchronized (synCanRejListenersTimeoutGuard) {
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }

                                    // Trigger the next listener in the execution chain
                                    if ((!timeoutFlag) && (!synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6"))) {
                                        if (!synCanRejIsNewStyle) {
                                            // Old method
                                            synCanRejAnswerAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejAnswerAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejAnswerAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("AnswerAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejAnswerAuthorListener);
                                            synCanRejAnswerAuthorListenerTimeoutThread.start();
                                            synCanRejQueryAuthorListenerLatch = new CountDownLatch(1);
                                            synCanRejQueryAuthorListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejQueryAuthorListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("Abbrevs")
                                                    .child(abbrevName)
                                                    .child("QueryAuthor")
                                                    .addListenerForSingleValueEvent(synCanRejQueryAuthorListener);
                                            synCanRejQueryAuthorListenerTimeoutThread.start();
                                            synCanRejRefCountListenerLatch = new CountDownLatch(1);
                                            synCanRejRefCountListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejRefCountListenerLatch);
                                            // Only the newest refusal index is needed to append
                                            // the next one.
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("RefusalsCounter")
                                                    .child("0")
                                                    .orderByKey().limitToLast(1)
                                                    .addListenerForSingleValueEvent(synCanRejRefCountListener);
                                            synCanRejRefCountListenerTimeoutThread.start();
                                            synCanRejRefTotCountListenerLatch = new CountDownLatch(1);
                                            synCanRejRefTotCountListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejRefTotCountListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("RefusalsTotalCount")
                                                    .orderByKey().limitToLast(1)
                                                    .addListenerForSingleValueEvent(synCanRejRefTotCountListener);
                                            synCanRejRefTotCountListenerTimeoutThread.start();
                                            synCanRejAbbrevKeyMapListenerLatch = new CountDownLatch(1);
                                            synCanRejAbbrevKeyMapListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejAbbrevKeyMapListenerLatch);
                                            // Finds the node key whose mapped value equals the
                                            // abbreviation name.
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("AbbrevKeyMap")
                                                    .orderByValue()
                                                    .equalTo(abbrevName)
                                                    .addListenerForSingleValueEvent(synCanRejAbbrevKeyMapListener);
                                            synCanRejAbbrevKeyMapListenerTimeoutThread.start();
                                        }
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejSyncCandidatesListenerLatch.getCount() > 0) {
                                        synCanRejSyncCandidatesListenerLatch.countDown();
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
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAbbrevInSyncCandidates = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejSyncCandidatesListenerLatch.getCount() > 0) {
                                    synCanRejSyncCandidatesListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejAnswerAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        // The author node is expected to hold a string, since it
                                        // is cast directly.
                                        synCanRejAnswerAuthor = (String) dataSnapshot.getValue();
                                    } else {
                                        synCanRejAnswerAuthor = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejAnswerAuthorListenerLatch.getCount() > 0) {
                                        synCanRejAnswerAuthorListenerLatch.countDown();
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
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejAnswerAuthor = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejAnswerAuthorListenerLatch.getCount() > 0) {
                                    synCanRejAnswerAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                synCanRejQueryAuthorListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (synCanRejListenersGuard) {
                                    // Read the data from the snapshot
                                    if ((dataSnapshot != null) && (dataSnapshot.exists())) {
                                        synCanRejQueryAuthor = (String) dataSnapshot.getValue();
                                    } else {
                                        synCanRejQueryAuthor = "efha7^K#cjD$S*6";
                                    }
                                    // Countdown the current method latch
                                    if (synCanRejQueryAuthorListenerLatch.getCount() > 0) {
                                        synCanRejQueryAuthorListenerLatch.countDown();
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
                                synchronized (synCanRejListenersGuard) {
                                    synCanRejQueryAuthor = "qr$we8&83#7@8";
                                }
                                // Countdown the current method latch
                                if (synCanRejQueryAuthorListenerLatch.getCount() > 0) {
                                    synCanRejQueryAuthorListenerLatch.countDown();
                                }
                            }
                        }).start();
                    }
                };

                // Test if we have new style abbrev
                // Setup the latch
                synCanRejContainsSignsLatch = new CountDownLatch(1);
                // The style decides which database layout the queries and deletions use. The
                // result is awaited so that synCanRejIsNewStyle is set before any query starts.
                containsSigns(abbrevName, new ContainsSignsCallback() {
                    @Override
                    public void onComplete(boolean containsSigns) {
                        // Set the flag
                        synCanRejIsNewStyle = containsSigns;
                        // Countdown the latch
                        synCanRejContainsSignsLatch.countDown();
                    }
                });
                // Await
                try {
                    synCanRejContainsSignsLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reset the busy flag transaction result
                synCanRejBusyFlagTransactionResult = -1;

                // Reset the timeout flag
                synchronized (synCanRejListenersTimeoutGuard) {
                    // A fresh timeout flag for each run, so a timeout from an earlier reject
                    // cannot block this one.
                    synCanRejListenersTimeout = new ListenerTimeoutFlag();
                }

                // All reads and writes happen only while this client holds the busy flag.
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        // Start sequence of Firebase data query listeners
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The loop runs exactly once. It exists only so that each exit
                                // path can leave with break. Every path out of it calls
                                // releaseBusyFlag, except the write path, which releases through
                                // the write callbacks. Each release counts down
                                // synCanRejWholeMethodLatch so the next queued reject can start.
                                for (int x = 0 ; x < 1 ; x++) {

                                    // Reset the method variables
                                    synchronized (synCanRejListenersGuard) {
                                        synCanRejAnswerAuthor = null;
                                        synCanRejQueryAuthor = null;
                                        synCanRejRefCountLastIndex = null;
                                        synCanRejRefTotCountLastIndex = null;
                                        synCanRejAbbrevNodeKey = null;
                                        // Result fields are cleared under the listener guard
                                        // before the first query, so the later null checks only
                                        // see values from this run.
                                        if (synCanRejIsNewStyle) {
                                            // New method
                                            synCanRejSyncCandidatesTimestampsListenerLatch = new CountDownLatch(1);
                                            // New style abbreviations are looked up by their
                                            // AbbrevName child under SyncCandidatesTimestamps.
                                            synCanRejSyncCandidatesTimestampsListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejSyncCandidatesTimestampsListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("SyncCandidatesTimestamps")
                                                    .orderByChild("AbbrevName")
                                                    .equalTo(abbrevName)
                                                    .addListenerForSingleValueEvent(synCanRejSyncCandidatesTimestampsListener);
                                            synCanRejSyncCandidatesTimestampsListenerTimeoutThread.start();
                                        } else {
                                            // Old method
                                            synCanRejSyncCandidatesListenerLatch = new CountDownLatch(1);
                                            // Old style abbreviations are keyed directly by name
                                            // under SyncCandidates.
                                            synCanRejSyncCandidatesListenerTimeoutThread = new ListenerTimeoutThread(synCanRejListenersTimeout, synCanRejListenersTimeoutGuard, synCanRejSyncCandidatesListenerLatch);
                                            FirebaseDatabase.getInstance().getReference()
                                                    .child(languageShortcut)
                                                    .child("SyncCandidates")
                                                    .child(abbrevName)
                                                    .addListenerForSingleValueEvent(synCanRejSyncCandidatesListener);
                                            synCanRejSyncCandidatesListenerTimeoutThread.start();
                                        }
                                    }

                                    // Wait for all listeners to run before continuing
                                    List<CountDownLatch> latchList;
                                    // Initial list of latches to await
                                    latchList = Arrays.asList(
                                            synCanRejSyncCandidatesTimestampsListenerLatch,
                                            synCanRejSyncCandidatesListenerLatch,
                                            synCanRejAnswerAuthorListenerLatch,
                                            synCanRejQueryAuthorListenerLatch,
                                            synCanRejAbbrevKeyMapListenerLatch,
                                            synCanRejRefCountListenerLatch,
                                            synCanRejRefTotCountListenerLatch
                                    );
                                    // The latch list is rebuilt on every pass because listeners
                                    // that finish create the latches of the next chain stage, so a
                                    // field that was null at the start may be set by now. The
                                    // order puts the first stage (timestamps or sync candidates)
                                    // before the later stages. By the time the loop reaches a
                                    // later latch, the first stage has already counted down, after
                                    // creating that latch under synCanRejListenersGuard. A latch
                                    // still null at its turn is skipped, which happens when the
                                    // chain stopped early.
                                    for (int y = 0 ; y < latchList.size() ; y++) {
                                        // Rebuild the latch list, since finished listeners create further latches
                                        latchList = Arrays.asList(
                                                synCanRejSyncCandidatesTimestampsListenerLatch,
                                                synCanRejSyncCandidatesListenerLatch,
                                                synCanRejAnswerAuthorListenerLatch,
                                                synCanRejQueryAuthorListenerLatch,
                                                synCanRejAbbrevKeyMapListenerLatch,
                                                synCanRejRefCountListenerLatch,
                                                synCanRejRefTotCountListenerLatch
                                        );
                                        if (latchList.get(y) != null) {
                                            try {
                                                latchList.get(y).await();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                                // Stop awaiting when interrupted
                                                break;
                                            }
                                        }
                                    }

                                    // Checks before writing back into Firebase
                                    // Continue only when data was read OK
                                    // Check if the timeout flag is raised
                                    boolean timeoutFlag;
                                    synchronized (synCanRejListenersTimeoutGuard) {
                                        timeoutFlag = synCanRejListenersTimeout.getFlag();
                                    }
                                    // If any timer fired, the collected values may be incomplete,
                                    // so the code skips straight to releasing the flag and
                                    // reporting false.
                                    if (!timeoutFlag) {
                                        boolean passingConditions = true;
                                        boolean fakeWriteFlag = false;
                                        // TODO Check if null check is enough instead of the string custom one
                                        // Skip writing into the Firebase database when the abbrev was not found among the sync candidates
                                        if ((synCanRejAbbrevInSyncCandidates == null) && (synCanRejAbbrevNodeKey == null)) {
                                            // Fake the writing
                                            fakeWriteFlag = true;
                                        } else if ((synCanRejAbbrevInSyncCandidates != null) && (synCanRejAbbrevNodeKey == null)) {
                                            // Check if the abbrevInSyncCandidates equals the flag value string
                                            if (synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                // Fake the writing
                                                fakeWriteFlag = true;
                                            }
                                        } else if ((synCanRejAbbrevInSyncCandidates == null) && (synCanRejAbbrevNodeKey != null)) {
                                            // Check if the abbrevNodeKey equals the flag value string
                                            if (synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                // Fake the writing
                                                fakeWriteFlag = true;
                                            }
                                        } else if ((synCanRejAbbrevInSyncCandidates != null) && (synCanRejAbbrevNodeKey != null)) {
                                            // Check if the abbrevInSyncCandidates AND the abbrevNodeKey equal the flag value string
                                            if (synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6") && synCanRejAbbrevInSyncCandidates.equals("efha7^K#cjD$S*6")) {
                                                // Fake the writing
                                                fakeWriteFlag = true;
                                            }
                                        }
                                        if (!fakeWriteFlag) {
                                            // Check if null values and possible error values exist
                                            // For old style abbrevs
                                            String tmpString0 = synCanRejQueryAuthor; // Only data, not lastIndex or key
                                            String tmpString1 = synCanRejAnswerAuthor; // Only data, not lastIndex or key
                                            String tmpString2 = synCanRejRefCountLastIndex; // lastIndex
                                            String tmpString3 = synCanRejRefTotCountLastIndex; // lastIndex
                                            String tmpString4 = synCanRejAbbrevNodeKey; // key
                                            String tmpString5 = synCanRejAbbrevInSyncCandidates; // key in sync candidates

                                            // For new style abbrevs
                                            String tmpString6 = synCanRejQueryAuthor; // Only data, not lastIndex or key
                                            String tmpString7 = synCanRejAnswerAuthor; // Only data, not lastIndex or key
                                            String tmpString8 = synCanRejAbbrevNodeKey; // key

                                            List<String> stringList0;
                                            List<String> stringList1;
                                            // New style abbreviations are not checked for refusal
                                            // indexes because those queries are never run for
                                            // them. stringList0 rejects nulls and read errors.
                                            // stringList1 additionally rejects missing nodes, so
                                            // both authors must exist before any write.
                                            if (synCanRejIsNewStyle) {
                                                // No null check for RefusalsCounter or RefusalsTotalCount for new style
                                                // Create list with no null check for lastIndexes
                                                stringList0 = Arrays.asList(
                                                        tmpString6,
                                                        tmpString7,
                                                        tmpString8
                                                );
                                                // Create list with a list of strings to verify if values exist/created in Firebase database
                                                stringList1 = Arrays.asList(
                                                        tmpString6,
                                                        tmpString7,
                                                        tmpString8
                                                );
                                            } else {
                                                // Create list with a null check for everything
                                                stringList0 = Arrays.asList(
                                                        tmpString0,
                                                        tmpString1,
                                                        tmpString2,
                                                        tmpString3,
                                                        tmpString4,
                                                        tmpString5
                                                );
                                                // Create list with a list of strings to verify if values exist/created in Firebase database
                                                stringList1 = Arrays.asList(
                                                        tmpString0,
                                                        tmpString1
                                                );
                                            }
                                            // Null values and read errors
                                            for (int y = 0; y < stringList0.size(); y++) {
                                                // A null here means the listener never delivered a
                                                // value, for example because its stage was skipped.
                                                // This blocks the write just as a read error does.
                                                if (stringList0.get(y) != null) {
                                                    if (stringList0.get(y).equals("qr$we8&83#7@8")) {
                                                        // If errors are present do not write
                                                        passingConditions = false;
                                                    }
                                                } else {
                                                    // If errors are present do not write
                                                    passingConditions = false;
                                                }
                                            }
                                            // Missing nodes in Firebase Realtime Database
                                            for (int y = 0; y < stringList1.size(); y++) {
                                                if (stringList1.get(y) != null) {
                                                    if (stringList1.get(y).equals("qr$we8&83#7@8")) {
                                                        // If errors are present do not write
                                                        passingConditions = false;
                                                    } else if (stringList1.get(y).equals("efha7^K#cjD$S*6")) {
                                                        // If errors are present do not write
                                                        passingConditions = false;
                                                    }
                                                } else {
                                                    // If errors are present do not write
                                                    passingConditions = false;
                                                }
                                            }
                                        }
                                        // The not-found case releases the flag and reports true
                                        // without writing. The local DAO entry is removed only
                                        // after the release callback runs.
                                        if (fakeWriteFlag) {
                                            // Release the busy flag
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    synCanRejWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            // Set the rejected value, which is true in this scenario
                                                            observers.get("BaseBrowserActivity").onSyncCandRejected(true);
                                                        }
                                                    }
                                                    // Delete the rejected abbreviation from the local sync candidates
                                                    synchronized (firebaseLocalDAOGuard) {
                                                        firebaseLocalDAO.deleteSyncCand(abbrevName);
                                                    }
                                                }
                                            });
                                            // Leaves the single-pass loop so that no second
                                            // release and no write happen.
                                            break;
                                        }
                                        boolean keyProblem = false;
                                        if (passingConditions) {
                                            // Initiate the add map
                                            // Use the 'update' method to sync everything to the server at once
                                            synCanRejAddMap = new HashMap<>();
                                            synchronized (synCanRejListenersGuard) {
                                                // Update ServiceAvailable back to zero value
                                                synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/ServiceAvailable", "0");
                                                // Add ad frequency value
                                                synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AdFreq", "1");
                                                // Delete the answer name
                                                if (synCanRejIsNewStyle) {
                                                    // New method
                                                    synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AnswerName/" + synCanRejAbbrevNodeKey, null);
                                                } else {
                                                    // Old method
                                                    synCanRejAddMap.put("Users/" + synCanRejAnswerAuthor + "/AnswerName/" + abbrevName, null);
                                                }
                                                // Delete the Notify value
                                                synCanRejAddMap.put("Users/" + synCanRejQueryAuthor + "/Notify", null);
                                                // Delete abbrev information
                                                if (synCanRejIsNewStyle) {
                                                    // New method
                                                    // Delete sync candidate rejected abbrev from time stamps
                                                    synCanRejAddMap.put("SyncCandidatesTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                    // Delete abbrev info nodes
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/AnswerAuthor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/AnswerContent", null);
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/VotesFor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + synCanRejAbbrevNodeKey + "/VotesAgainst", null);
                                                } else {
                                                    // Old method
                                                    // Delete sync candidate rejected abbrev from sync candidates
                                                    synCanRejAddMap.put("SyncCandidates/" + abbrevName, null);
                                                    // Delete abbrev timestamps, sync abbrev timestamps, answer timestamps
                                                    if (!synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                        synCanRejAddMap.put("SyncCandidatesTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                        synCanRejAddMap.put("SyncAbbrevsTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                        synCanRejAddMap.put("AnswersTimestamps/" + synCanRejAbbrevNodeKey, null);
                                                    }
                                                    // Delete abbrev info nodes
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/AnswerAuthor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/AnswerContent", null);
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/VotesFor", null);
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/VotesAgainst", null);
                                                    // In the old layout the refusal count is kept inside
                                                    // the abbreviation node, so it is reset to "0" there
                                                    // while the answer fields are deleted.
                                                    synCanRejAddMap.put("Abbrevs/" + abbrevName + "/RefusalsCount", "0");
                                                    // Also set the RefusalsCount value back to zero in the abbreviation info node
                                                }
                                                // Reuse the found node key, or create a new one when none was found
                                                if (!synCanRejAbbrevNodeKey.equals("efha7^K#cjD$S*6")) {
                                                    // ServerValue.TIMESTAMP is replaced by the server's
                                                    // time when the update is applied, not by the device
                                                    // clock.
                                                    synCanRejAddMap.put("AbbrevsTimestamps/" + synCanRejAbbrevNodeKey + "/Created", ServerValue.TIMESTAMP);
                                                    synCanRejAddMap.put("AbbrevsTimestamps/" + synCanRejAbbrevNodeKey + "/AbbrevName", abbrevName);
                                                    synCanRejAddMap.put("AbbrevKeyMap/" + synCanRejAbbrevNodeKey, abbrevName);
                                                } else {
                                                    // Create a new AbbrevsTimestamps key
                                                    String newAbbrevKey = FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("AbbrevsTimestamps").push().getKey();
                                                    // Add new entry to Timestamps
                                                    if (newAbbrevKey == null) {
                                                        keyProblem = true;
                                                    } else if (newAbbrevKey.isEmpty()) {
                                                        keyProblem = true;
                                                    } else {
                                                        synCanRejAddMap.put("AbbrevsTimestamps/" + newAbbrevKey + "/Created", ServerValue.TIMESTAMP);
                                                        synCanRejAddMap.put("AbbrevsTimestamps/" + newAbbrevKey + "/AbbrevName", abbrevName);
                                                        // Add to AbbrevKeyMap
                                                        synCanRejAddMap.put("AbbrevKeyMap/" + newAbbrevKey, abbrevName);
                                                    }
                                                }
                                                // Counters only for old style abbrevs
                                                if (!synCanRejIsNewStyle) {
                                                    // The new refusal goes to the next integer index
                                                    // after the last one read. For example, a last index
                                                    // of "4" writes RefusalsCounter/0/5. The last index
                                                    // must therefore be a decimal integer string.
                                                    if (!synCanRejRefCountLastIndex.equals("efha7^K#cjD$S*6")) {
                                                        // There were rejects before
                                                        // Must increase by one the last index
                                                        synCanRejAddMap.put("RefusalsCounter/0/" + String.valueOf(Integer.valueOf(synCanRejRefCountLastIndex) + 1), abbrevName);
                                                    } else {
                                                        // Means first time rejecting
                                                        synCanRejAddMap.put("RefusalsCounter/0/0", abbrevName);
                                                        // A new RefusalsTotalCount entry is added only when
                                                        // RefusalsCounter/0 had no entries before this
                                                        // reject, so it marks the start of a new counter
                                                        // run. For example, a last total index of "2" writes
                                                        // RefusalsTotalCount/3 with the value "0".
                                                        if (!synCanRejRefTotCountLastIndex.equals("efha7^K#cjD$S*6")) {
                                                            // There already was total count
                                                            // Must increase by one the last index
                                                            synCanRejAddMap.put("RefusalsTotalCount/" + String.valueOf(Integer.valueOf(synCanRejRefTotCountLastIndex) + 1), "0");
                                                        } else {
                                                            // Means first time total count
                                                            synCanRejAddMap.put("RefusalsTotalCount/0", "0");
                                                        }
                                                    }
                                                }
                                                // Busy flag
                                                synCanRejAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                                                // Writing LastChange and WriterID together with the
                                                // data marks this user as the last writer holding
                                                // the busy flag.
                                                synCanRejAddMap.put("BusyFlag/WriterID", UserID);
                                            }
                                        } else {
                                            // Just release the flag, no need to write
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    // The latch is counted down before observers are
                                                    // notified, so a waiting reject can start as soon as
                                                    // the flag is released.
                                                    synCanRejWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            // Set the rejected value, which is false in this scenario
                                                            observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                        }
                                                    }
                                                }
                                            });
                                            // Leaves the loop after a failed check. The flag is
                                            // released and false is reported, and nothing is
                                            // written.
                                            break;
                                        }
                                        // Drop the map when no new key could be created
                                        if (keyProblem) {
                                            synCanRejAddMap = null;
                                        }
                                        if (synCanRejAddMap != null) {
                                            // Check if the update map is created and filled
                                            if (!synCanRejAddMap.isEmpty()) {
                                                // Update all entries
                                                writeInFirebaseDB(synCanRejAddMap, new WriteInFirebaseCallback() {
                                                    @Override
                                                    public void writeSuccess() {
                                                        // Release the busy flag
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                synCanRejWholeMethodLatch.countDown();
                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                                        // Set the rejected value, which is true in this scenario
                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(true);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void writeFail() {
                                                        // Release the busy flag
                                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                            @Override
                                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                                synCanRejWholeMethodLatch.countDown();
                                                                synchronized (observersGuard) {
                                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                                        // Set the rejected value, which is false in this scenario
                                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                // Just release the flag, no need to write
                                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                    @Override
                                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                                        synCanRejWholeMethodLatch.countDown();
                                                        synchronized (observersGuard) {
                                                            if (observers.containsKey("BaseBrowserActivity")) {
                                                                // Set the rejected value, which is false in this scenario
                                                                observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            // Just release the flag, no need to write
                                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                                @Override
                                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                                    synCanRejWholeMethodLatch.countDown();
                                                    synchronized (observersGuard) {
                                                        if (observers.containsKey("BaseBrowserActivity")) {
                                                            // Set the rejected value, which is false in this scenario
                                                            observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // Just release the flag, no need to write
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                synCanRejWholeMethodLatch.countDown();
                                                synchronized (observersGuard) {
                                                    if (observers.containsKey("BaseBrowserActivity")) {
                                                        // Set the rejected value, which is false in this scenario
                                                        observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // Ends the single pass on the paths that did not break
                                    // earlier.
                                    break;
                                }
                                return null;
                            }
                        }.execute();
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The busy flag was never taken, so only the method latch is released and
                        // false is reported. No release call is made.
                        synCanRejWholeMethodLatch.countDown();
                        synchronized (observersGuard) {
                            if (observers.containsKey("BaseBrowserActivity")) {
                                // Set the rejected value, which is false in this scenario
                                observers.get("BaseBrowserActivity").onSyncCandRejected(false);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The DAO is used only under its guard object, so increments from different threads do not
     * interleave.
     */
    public void incrementLocalSyncCandRefuses(String abbrevName){
        synchronized (this.firebaseLocalDAOGuard) {
            this.firebaseLocalDAO
                    .incrementSyncCandRefusals(abbrevName);
        }
    }




    /**
     * Entry point for ordinary callers. It always waits for construction to finish.
     */
    public void removeNotifyFromUserNode(String uID){
        removeNotifyFromUserNode(uID, false);
    }
    public void removeNotifyFromUserNode(final String uID, final boolean callFromConstructor){
        new Thread(new Runnable(){
            @Override
            public void run() {

                // A call made from the constructor must not wait on the constructor's own latch,
                // or it would wait on itself. Every other call waits until construction has
                // finished.
                if(!callFromConstructor) {
                    synchronized (constructWholeMethodLatchGuard) {
                        if (constructWholeMethodLatch != null
                                && constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }




                // Calls to this method run one at a time. The await happens inside the guard, so a
                // third caller blocks on the monitor while a second waits on the latch. Each call
                // still runs on its own thread.
                synchronized (relBusyWholeMethodLatchGuard) {
                    if (relBusyWholeMethodLatch != null && relBusyWholeMethodLatch.getCount() > 0) {
                        try {
                            relBusyWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A fresh one-count latch is installed while the guard is still held, so the
                    // next caller of this method finds it unreleased and waits until every path
                    // below has counted it down.
                    relBusyWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        Map<String, Object> map = new HashMap<>();
                        // A null value in a multi-path update deletes that child, so this removes
                        // the user's Notify node instead of writing a value.
                        map.put("Users/" + uID + "/Notify", null);
                        // The busy-flag timestamp and writer ID go in the same update as the data
                        // change, so both land together. The server fills in the time.
                        map.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        map.put("BusyFlag/WriterID", UserID);
                        writeInFirebaseDB(map, new WriteInFirebaseCallback() {
                            @Override
                            public void writeSuccess() {

                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        // Counting down only after the release has finished keeps
                                        // the next call from trying to take the busy flag before
                                        // this one has let go of it.
                                        relBusyWholeMethodLatch.countDown();
                                    }
                                });
                            }

                            @Override
                            public void writeFail() {

                                // The flag is released on a failed write too. Otherwise it would
                                // stay held and block other writers.
                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        relBusyWholeMethodLatch.countDown();
                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void busyFlagSetFail() {
                        // If the flag could not be taken, nothing was written and there is nothing
                        // to release. The latch is still counted down so later calls are not
                        // blocked forever.
                        relBusyWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }






    /**
     * Stores the mode as a string under the user's ServiceAvailable node. For example, mode 2 is
     * written as "2".
     */
    public void changeServiceAvailability(final String uID, final int mode){
        new Thread(new Runnable(){
            @Override
            public void run() {


                // This method has no constructor flag, so it always waits for the construction
                // latch when one is pending.
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null
                            && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }






                // Serialises calls to this method only. Calls to other methods use other latches
                // and can run alongside it.
                synchronized (chanAvailWholeMethodLatchGuard) {
                    if (chanAvailWholeMethodLatch != null
                            && chanAvailWholeMethodLatch.getCount() > 0) {
                        try {
                            chanAvailWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Replaced on every call. The callbacks below count down whichever latch the
                    // field holds when they run.
                    chanAvailWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        Map<String, Object> map = new HashMap<>();
                        map.put("Users/" + uID + "/ServiceAvailable", String.valueOf(mode));
                        map.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        map.put("BusyFlag/WriterID", UserID);
                        writeInFirebaseDB(map, new WriteInFirebaseCallback() {
                            @Override
                            public void writeSuccess() {

                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        chanAvailWholeMethodLatch.countDown();
                                    }
                                });
                            }

                            @Override
                            public void writeFail() {

                                releaseBusyFlag(new BusyFlagReleaseCallback() {
                                    @Override
                                    public void busyFlagReleaseFinished(boolean isSuccess) {
                                        chanAvailWholeMethodLatch.countDown();
                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void busyFlagSetFail() {
                        // Nothing to release when the flag could not be taken. Counting down here
                        // keeps the next call from hanging.
                        chanAvailWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }








    /**
     * Entry point for ordinary callers. It always waits for construction to finish.
     */
    public void clearAdFreq(String userID){
        clearAdFreq(userID, false);
    }
    public void clearAdFreq(final String userID, final boolean callFromConstructor){
        new Thread(new Runnable(){
            @Override
            public void run() {
                if(!callFromConstructor) {
                    synchronized (constructWholeMethodLatchGuard) {
                        if (constructWholeMethodLatch != null
                                && constructWholeMethodLatch.getCount() > 0) {
                            try {
                                constructWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }






                synchronized (clAdFrWholeMethodLatchGuard) {
                    if (clAdFrWholeMethodLatch != null && clAdFrWholeMethodLatch.getCount() > 0) {
                        try {
                            clAdFrWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    clAdFrWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean emptyMap = false;

                        // The map is kept in a field. It always holds three entries here, so the
                        // empty-map branch below is not reached from this path.
                        clAdFrAddMap = new HashMap<>();
                        // A null value deletes the user's AdFreq node as part of the same update
                        // that stamps the busy flag.
                        clAdFrAddMap.put("Users/" + userID + "/AdFreq", null);
                        clAdFrAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        clAdFrAddMap.put("BusyFlag/WriterID", UserID);

                        if (clAdFrAddMap != null) {
                            if (!clAdFrAddMap.isEmpty()) {

                                writeInFirebaseDB(clAdFrAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                clAdFrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                clAdFrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });

                            }else{ emptyMap = true; }
                        }else{ emptyMap = true; }


                        // An empty or missing map still releases the taken flag and counts the
                        // latch down, so no path leaves either held.
                        if(emptyMap){
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    clAdFrWholeMethodLatch.countDown();
                                }
                            });
                        }


                    }

                    @Override
                    public void busyFlagSetFail() {
                        // The flag was never taken, so only the latch is counted down.
                        clAdFrWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }






    /**
     * Deletes one child of AbbrevsTimestamps. The key is used as given, so a key containing "/"
     * addresses a deeper path.
     */
    public void removeItemFromAbbrevsTimestamps(final String key){
        new Thread(new Runnable(){
            @Override
            public void run() {


                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null
                            && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }






                synchronized (remAbbrWholeMethodLatchGuard) {
                    if (remAbbrWholeMethodLatch != null
                            && remAbbrWholeMethodLatch.getCount() > 0) {
                        try {
                            remAbbrWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A one-count latch per call. It is counted down exactly once on each of the
                    // success, failure, empty-map and flag-failure paths.
                    remAbbrWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean emptyMap = false;

                        remAbbrAddMap = new HashMap<>();
                        // A null value removes this entry in the same update as the busy-flag
                        // stamp.
                        remAbbrAddMap.put("AbbrevsTimestamps/" + key, null);
                        remAbbrAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remAbbrAddMap.put("BusyFlag/WriterID", UserID);

                        if (remAbbrAddMap != null) {
                            if (!remAbbrAddMap.isEmpty()) {

                                writeInFirebaseDB(remAbbrAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAbbrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAbbrWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });

                            }else{ emptyMap = true; }
                        }else{ emptyMap = true; }


                        // Releases the flag even though nothing was written, because the flag was
                        // already taken above.
                        if(emptyMap){
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    remAbbrWholeMethodLatch.countDown();
                                }
                            });
                        }


                    }

                    @Override
                    public void busyFlagSetFail() {
                        remAbbrWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }







    /**
     * Deletes one child of AnswersTimestamps. It always waits for construction and then for any
     * earlier call to this method.
     */
    public void removeItemFromAnswersTimestamps(final String key){
        new Thread(new Runnable(){
            @Override
            public void run() {


                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null
                            && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }






                synchronized (remAnsWholeMethodLatchGuard) {
                    if (remAnsWholeMethodLatch != null
                            && remAnsWholeMethodLatch.getCount() > 0) {
                        try {
                            remAnsWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Installed under the guard so the next caller waits for this call's release
                    // to finish.
                    remAnsWholeMethodLatch = new CountDownLatch(1);
                }
                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {
                        boolean emptyMap = false;

                        remAnsAddMap = new HashMap<>();
                        // A null value removes this entry in the same update as the busy-flag
                        // stamp.
                        remAnsAddMap.put("AnswersTimestamps/" + key, null);
                        remAnsAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remAnsAddMap.put("BusyFlag/WriterID", UserID);

                        if (remAnsAddMap != null) {
                            if (!remAnsAddMap.isEmpty()) {

                                writeInFirebaseDB(remAnsAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAnsWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean isSuccess) {
                                                remAnsWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });

                            }else{ emptyMap = true; }
                        }else{ emptyMap = true; }


                        // Releases the taken flag even though nothing was written, then lets the
                        // next call proceed.
                        if(emptyMap){
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean isSuccess) {
                                    remAnsWholeMethodLatch.countDown();
                                }
                            });
                        }


                    }

                    @Override
                    public void busyFlagSetFail() {
                        // Setting the flag failed, so nothing is released. The latch is still
                        // counted down so waiting calls do not hang.
                        remAnsWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on its own thread and returns at once. It first waits for any running construction,
     * then for the previous removal, and only then sets the busy flag, writes, and releases the
     * flag.
     */
    public void removeItemFromSyncCandidatesTimestamps(final String key){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Wait until a running construction has finished
                synchronized (constructWholeMethodLatchGuard) {
                    if (constructWholeMethodLatch != null && constructWholeMethodLatch.getCount() > 0) {
                        try {
                            constructWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Serialize removals: wait for the previous one, then mark this one as running
                synchronized (remSynCanWholeMethodLatchGuard) {
                    if (remSynCanWholeMethodLatch != null && remSynCanWholeMethodLatch.getCount() > 0) {
                        try {
                            remSynCanWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    remSynCanWholeMethodLatch = new CountDownLatch(1);
                }

                setBusyFlag(new BusyFlagSetCallback() {
                    @Override
                    public void busyFlagSetSuccess() {

                        boolean isMapEmpty = false;

                        remSynCanAddMap = new HashMap<>();
                        // The key is mapped to null, so this path is cleared in the same write
                        // that stamps the busy flag with the server time and this user's ID.
                        remSynCanAddMap.put("SyncCandidatesTimestamps/" + key, null);
                        remSynCanAddMap.put("BusyFlag/LastChange", ServerValue.TIMESTAMP);
                        remSynCanAddMap.put("BusyFlag/WriterID", UserID);

                        if (remSynCanAddMap != null) {
                            if (!remSynCanAddMap.isEmpty()) {
                                writeInFirebaseDB(remSynCanAddMap, new WriteInFirebaseCallback() {
                                    @Override
                                    public void writeSuccess() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean wasSuccess) {
                                                // Count down on every outcome, even a failed
                                                // release. Otherwise the next queued removal blocks
                                                // forever.
                                                remSynCanWholeMethodLatch.countDown();
                                            }
                                        });
                                    }

                                    @Override
                                    public void writeFail() {
                                        releaseBusyFlag(new BusyFlagReleaseCallback() {
                                            @Override
                                            public void busyFlagReleaseFinished(boolean wasSuccess) {
                                                remSynCanWholeMethodLatch.countDown();
                                            }
                                        });
                                    }
                                });
                            } else {
                                isMapEmpty = true;
                            }
                        } else {
                            isMapEmpty = true;
                        }

                        if (isMapEmpty) {
                            releaseBusyFlag(new BusyFlagReleaseCallback() {
                                @Override
                                public void busyFlagReleaseFinished(boolean wasSuccess) {
                                    remSynCanWholeMethodLatch.countDown();
                                }
                            });
                        }
                    }

                    @Override
                    public void busyFlagSetFail() {
                        // Without the busy flag, nothing is written, but the latch must still be
                        // released for waiting removals.
                        remSynCanWholeMethodLatch.countDown();
                    }
                });
            }
        }).start();
    }

    /**
     * The result goes to callback on a background thread. Calls are serialized through
     * contSignWholeMethodLatch.
     */
    public void containsSigns(final String abbrev, final ContainsSignsCallback callback){

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (contSignWholeMethodLatchGuard) {
                    if (contSignWholeMethodLatch != null && contSignWholeMethodLatch.getCount() > 0) {
                        try {
                            contSignWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    contSignWholeMethodLatch = new CountDownLatch(1);
                }

                boolean retValue = false;

                // There is no early exit, so every sign is checked. The result is true if any
                // forbidden sign occurs anywhere in abbrev.
                for (String sign : UnknownAbbrevsConsts.FIREBASE_FORBIDDEN_SIGNS) {
                    if (abbrev.contains(sign)) {
                        retValue = true;
                    }
                }
                
                if(retValue){
                    callback.onComplete(true);
                }
                else{
                    callback.onComplete(false);
                }

                // Release the next queued check. If the callback throws, this line is never
                // reached.
                contSignWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * This blocks the calling thread until all attempts end, which can take more than 6 s of
     * sleeping alone. It must not run on the Android main thread, where network calls are
     * rejected. It uses the same getTimestamp* fields as the callback variant.
     */
    public String getCurrentTimestampWithHttp(){

        getTimestampLatch = new CountDownLatch(1);
        getTimestampReturnValue = "";
        getTimestampCurrentTimestamp = "";
        getTimestampConnectionProblem = false;
        getTimestampConnectionRetryCounter = 0;

        class GetTimestampMainThread extends Thread {

            public GetTimestampMainThread(){}

            public void run() {

                //Http Request to put Timestamp in
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                // The path is built from languageShortcut, which stays empty unless set elsewhere.
                // PUT and GET use the same node.
                String getRequestURL = databaseUrl + languageShortcut + "/CurrentTimestamp.json";
                String putRequestURL = databaseUrl + languageShortcut + "/CurrentTimestamp.json";

                OkHttpClient client;
                Request request;
                RequestBody body;
                Response response;
                int putResponseStatus = -1;

                client = new OkHttpClient();

                //Put timestamp and get confirmation from firebase
                body = RequestBody.create(JSON , "{\".sv\" : \"timestamp\"}");
                request = new Request.Builder()
                            .url(putRequestURL)
                            .put(body)
                            .build();
                response = null;

                try {
                    response = client.newCall(request).execute();
                    putResponseStatus = response.code();

                } catch (UnknownHostException e){
                    getTimestampConnectionProblem = true;
                } catch (ConnectException e){
                    getTimestampConnectionProblem = true;
                } catch (IOException e){
                    e.printStackTrace();
                    putResponseStatus = -1;
                } finally {
                    // Close the response so the connection is returned to the client's pool.
                    if (response != null) {
                        response.close();
                    }
                }

                // Read back only after the PUT returned 200. Otherwise the stored value may not be
                // the fresh server time.
                if(putResponseStatus == 200){
                    request = new Request.Builder().url(getRequestURL).build();
                    response = null;
                    try{
                        response = client.newCall(request).execute();

                        // An empty getTimestampReturnValue means success. The worker sets it only
                        // on failure, and the caller then takes the body read here as the
                        // timestamp.
                        getTimestampCurrentTimestamp = response.body().string();
                        putResponseStatus = response.code();

                    } catch (UnknownHostException e){
                        getTimestampConnectionProblem = true;
                    } catch (ConnectException e){
                        getTimestampConnectionProblem = true;
                    } catch (IOException e){
                        e.printStackTrace();
                        putResponseStatus = -1;
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }
                }

                // A connection problem takes precedence over the status code, so only it triggers
                // a retry. Other IOExceptions leave the status at -1 and give the error marker
                // without retrying.
                if(getTimestampConnectionProblem){
                     getTimestampReturnValue = "noInternet";
                }
                else if(putResponseStatus != 200){
                     getTimestampReturnValue = "qr$we8&83#7@8";
                }

                getTimestampLatch.countDown();
            }
        }

        //Getting timestamp in own Thread
        GetTimestampMainThread gTS = new GetTimestampMainThread();
        gTS.start();

        try {
            getTimestampLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Retry only when the first attempt could not reach the host. The counter is raised before
        // each retry and checked after it, so with the limit 3 this makes up to four retries
        // (counter 1 to 4), each 1.5 s apart, or five attempts in all.
        if(getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3){

            do{
                getTimestampConnectionRetryCounter++;

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A fresh latch is needed for each attempt, because a CountDownLatch cannot be
                // reset once it reaches zero.
                getTimestampLatch = new CountDownLatch(1);
                getTimestampReturnValue = "";
                getTimestampConnectionProblem = false;


                gTS = new GetTimestampMainThread();
                gTS.start();


                try {
                    getTimestampLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }while (getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3);

            // Once retries are used up, a lasting "noInternet" is folded into the same error
            // marker as an HTTP failure, so the caller only ever gets either the timestamp body or
            // that marker.
            if(getTimestampReturnValue.equals("noInternet") || getTimestampReturnValue.equals("qr$we8&83#7@8")){
                getTimestampReturnValue = "qr$we8&83#7@8";
            }
            else if(getTimestampReturnValue.equals("")){
                getTimestampReturnValue = getTimestampCurrentTimestamp;
            }
        }
        else if(getTimestampReturnValue.equals("")){
            getTimestampReturnValue = getTimestampCurrentTimestamp;
        }

        return getTimestampReturnValue;
    }

    /**
     * Asynchronous variant. Calls are serialized through getTimestampWholeMethodLatch, so only one
     * request at a time works on the shared getTimestamp* fields. The result arrives through
     * callback on a background thread.
     */
    public void getCurrentTimestampWithHttp(final GetCurrentTimestampCallback callback, final String caller){

        new Thread(new Runnable() {
            @Override
            public void run() {

                synchronized (getTimestampWholeMethodLatchGuard) {
                    if (getTimestampWholeMethodLatch != null && getTimestampWholeMethodLatch.getCount() > 0) {
                        try {
                            getTimestampWholeMethodLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    getTimestampWholeMethodLatch = new CountDownLatch(1);
                }

                getTimestampLatch = new CountDownLatch(1);
                getTimestampReturnValue = "";
                getTimestampCurrentTimestamp = "";
                getTimestampConnectionProblem = false;
                getTimestampConnectionRetryCounter = 0;

                class GetTimestampMainThread extends Thread {
                    public GetTimestampMainThread(){}

                    public void run() {

                        //Http Request to put Timestamp in
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        String getRequestURL = databaseUrl + languageShortcut + "/CurrentTimestamp.json";
                        String putRequestURL = databaseUrl + languageShortcut + "/CurrentTimestamp.json";

                        OkHttpClient client;
                        Request request;
                        RequestBody body;
                        Response response;
                        int putResponseStatus = -1;

                        client = new OkHttpClient();

                        //Put timestamp and get confirmation from firebase
                        body = RequestBody.create(JSON , "{\".sv\" : \"timestamp\"}");
                        request = new Request.Builder()
                                .url(putRequestURL)
                                .put(body)
                                .build();
                        response = null;

                        try {
                            response = client.newCall(request).execute();
                            putResponseStatus = response.code();

                        } catch (UnknownHostException e){
                            getTimestampConnectionProblem = true;
                        } catch (ConnectException e){
                            getTimestampConnectionProblem = true;
                        } catch (IOException e){
                            e.printStackTrace();
                            putResponseStatus = -1;
                        } finally {
                            if (response != null) {
                                response.close();
                            }
                        }

                        if(putResponseStatus == 200){
                            request = new Request.Builder().url(getRequestURL).build();
                            response = null;
                            try{
                                response = client.newCall(request).execute();

                                getTimestampCurrentTimestamp = response.body().string();
                                putResponseStatus = response.code();

                            } catch (UnknownHostException e){
                                getTimestampConnectionProblem = true;
                            } catch (ConnectException e){
                                getTimestampConnectionProblem = true;
                            } catch (IOException e){
                                e.printStackTrace();
                                putResponseStatus = -1;
                            } finally {
                                if (response != null) {
                                    response.close();
                                }
                            }
                        }

                        if(getTimestampConnectionProblem){
                            getTimestampReturnValue = "noInternet";
                        }
                        else if(putResponseStatus != 200){
                            getTimestampReturnValue = "qr$we8&83#7@8";
                        }

                        getTimestampLatch.countDown();
                    }
                }

                //Getting timestamp in own Thread
                GetTimestampMainThread gTS = new GetTimestampMainThread();
                gTS.start();

                try {
                    getTimestampLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Retry only when the first attempt could not reach the host. The counter is
                // raised before each retry and checked after it, so up to four retries (counter 1
                // to 4) run, 1.5 s apart, five attempts in all.
                if(getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3){

                    do{
                        getTimestampConnectionRetryCounter++;

                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // A fresh latch is needed for each attempt, because a CountDownLatch
                        // cannot be reset once it reaches zero.
                        getTimestampLatch = new CountDownLatch(1);
                        getTimestampReturnValue = "";
                        getTimestampConnectionProblem = false;


                        gTS = new GetTimestampMainThread();
                        gTS.start();


                        try {
                            getTimestampLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }while (getTimestampReturnValue.equals("noInternet") && getTimestampConnectionRetryCounter <= 3);

                    // After retries, a lasting "noInternet" is reported as the same error marker
                    // as an HTTP failure. Exactly one callback fires per call.
                    if(getTimestampReturnValue.equals("noInternet") || getTimestampReturnValue.equals("qr$we8&83#7@8")){
                        callback.onTimestampReceived("qr$we8&83#7@8");
                    }
                    else if(getTimestampReturnValue.equals("")){
                        callback.onTimestampReceived(getTimestampCurrentTimestamp);
                    }
                }
                else{
                    if(getTimestampReturnValue.equals("")){
                        callback.onTimestampReceived(getTimestampCurrentTimestamp);
                    }
                    else{
                        callback.onTimestampReceived("qr$we8&83#7@8");
                    }
                }

                // Every path must reach this count-down. Otherwise the next queued call would wait
                // forever at the latch above.
                getTimestampWholeMethodLatch.countDown();
            }
        }).start();
    }

    public void setBusyFlag(final BusyFlagSetCallback callback) {

        // Runs on its own thread so the caller never blocks, which means both callback methods are
        // invoked on this background thread, not on the thread that called setBusyFlag.
        Thread callerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Serializes calls. A second call waits here until the previous one counts down
                // the whole-method latch at the end. It holds the guard while waiting, so any
                // further callers queue on the monitor.
                synchronized (setBusyFlagWholeMethodLatchGuard) {
                    if (setBusyFlagWholeMethodLatch != null) {
                        if (setBusyFlagWholeMethodLatch.getCount() > 0) {
                            try {
                                setBusyFlagWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    setBusyFlagWholeMethodLatch = new CountDownLatch(1);
                }

                // Per-call state is reset here, after the previous call has finished, so its
                // results and retry counts never leak into this one.
                setBusyFlagLatch = new CountDownLatch(1);
                setBusyFlagInnerLatch = new CountDownLatch(1);
                setBusyFlagReturnValue = "";
                setBusyFlagConnectionProblem = false;
                setBusyFlagOccupiedRetryCounter = 0;
                setBusyFlagConnectionRetryCounter = 0;

                // One attempt has two steps. It reads the database's server time, then writes the
                // flag with an expiration based on that time. It always ends by counting down
                // setBusyFlagLatch.
                class SetBusyFlagMainThread extends Thread {

                    public SetBusyFlagMainThread() {

                    }

                    @Override
                    public void run() {

                        Log.d("Problem37", "Rozpoczecie ustawiania BusyFlag");

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                        String jsonToSend = "{\"CreatorID\" : \"UserID\", \"WriterID\" : \"UserID\", \"ExpirationStamp\" : ExpStamp, \"LastChange\" : CurrStamp}";

                        final String busyFlagNodeURL = databaseUrl + languageShortcut + "/BusyFlag.json";

                        // Re-created on every attempt because a count-down latch cannot be reused
                        // once it reaches zero.
                        setBusyFlagInnerLatch = new CountDownLatch(1);
                        setBusyFlagCurrentTimestamp = "";

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                String currentTimestampNodeURL = databaseUrl + languageShortcut + "/CurrentTimestamp.json";
                                // The database replaces this placeholder with its own server time
                                String timestampJson = "{\".sv\" : \"timestamp\"}";
                                // -1 marks that no HTTP response was received.
                                int responseCode = -1;

                                OkHttpClient client = new OkHttpClient();

                                RequestBody body = RequestBody.create(JSON, timestampJson);

                                Request request = new Request.Builder()
                                        .url(currentTimestampNodeURL)
                                        .put(body)
                                        .build();

                                Response response = null;

                                try {
                                    response = client.newCall(request).execute();
                                    responseCode = response.code();
                                } catch (UnknownHostException e) {
                                    setBusyFlagConnectionProblem = true;
                                } catch (ConnectException e) {
                                    setBusyFlagConnectionProblem = true;
                                    Log.d("Problem37", "Wyjatek ConnectException przy zleceniu aktualizacji timestampa. Tresc wyjatku: " + e.toString());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.d("Problem37", "Wyjatek IOException przy zleceniu aktualizacji timestampa. Tresc wyjatku: " + e.toString());
                                    responseCode = -1;
                                } finally {
                                    if (response != null) {
                                        response.close();
                                    }
                                }

                                // The GET runs only after the PUT succeeded, so the value read
                                // back is the server time that was just written.
                                if (responseCode == 200) {

                                    Log.d("Problem37", "Timestamp po stronie bazy ustawiony. Bede go pobieral");

                                    request = new Request.Builder()
                                            .url(currentTimestampNodeURL)
                                            .build();

                                    response = null;

                                    try {
                                        response = client.newCall(request).execute();
                                        setBusyFlagCurrentTimestamp = response.body().string();
                                        responseCode = response.code();
                                    } catch (UnknownHostException e) {
                                        setBusyFlagConnectionProblem = true;
                                    } catch (ConnectException e) {
                                        setBusyFlagConnectionProblem = true;
                                        Log.d("Problem37", "Wyjatek ConnectException przy pobraiu timestampa. Tresc wyjatku: " + e.toString());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Log.d("Problem37", "Wyjatek IOException przy pobraiu timestampa. Tresc wyjatku: " + e.toString());
                                        responseCode = -1;
                                    } finally {
                                        if (response != null) {
                                            response.close();
                                        }
                                    }
                                }

                                // A connection problem takes precedence over the response code,
                                // because the code is still -1 or stale when an exception was
                                // caught.
                                if (setBusyFlagConnectionProblem) {
                                    setBusyFlagReturnValue = "noInternet";
                                    Log.d("Problem37", "ConnectionProblem przy ustawieniu badz pobraniu timestampa");
                                } else if (responseCode != 200) {
                                    setBusyFlagReturnValue = "qr$we8&83#7@8";
                                    Log.d("Problem37", "Blad nieznanej przyczyny przy ustawieniu badz pobraniu timestampa. Kod bledu: " + responseCode);
                                }

                                // Every path reaches this countDown, so the waiting thread is
                                // released on both success and failure.
                                setBusyFlagInnerLatch.countDown();
                            }
                        }).start();

                        try {
                            Log.d("Problem37", "Przytrzymuje sie na czas pobrania obecnego timestampa");
                            setBusyFlagInnerLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The return value was reset to "" for this attempt, so the flag is
                        // written only if the timestamp step set neither failure value.
                        if (!setBusyFlagReturnValue.equals("qr$we8&83#7@8") && !setBusyFlagReturnValue.equals("noInternet")) {

                            // The expiration is 20 seconds after the server time. For example,
                            // 1000000 becomes 1020000.
                            long expirationTimestampLong = Long.valueOf(setBusyFlagCurrentTimestamp) + 20000L;

                            // Both "UserID" placeholders, the creator and the writer, get the same
                            // id. LastChange is left for the server to fill with its own
                            // timestamp.
                            jsonToSend = jsonToSend.replace("UserID", UserID).replace("ExpStamp", String.valueOf(expirationTimestampLong)).replace("CurrStamp", "{\".sv\" : \"timestamp\"}");

                            Log.d("Problem37", "Udane pobranie timestampa. Przechodze do zalozenia BusyFlag z parametrami:\n" + jsonToSend);

                            int responseCode = -1;

                            OkHttpClient client = new OkHttpClient();

                            RequestBody body = RequestBody.create(JSON, jsonToSend);

                            Request request = new Request.Builder()
                                    .url(busyFlagNodeURL)
                                    .patch(body)
                                    .build();

                            Response response = null;

                            try {
                                response = client.newCall(request).execute();
                                responseCode = response.code();
                            } catch (UnknownHostException e) {
                                setBusyFlagConnectionProblem = true;
                                Log.d("Problem37", "ConnectionProblem przy zakladaniu BusyFlag");
                            } catch (ConnectException e) {
                                setBusyFlagConnectionProblem = true;
                                Log.d("Problem37", "Wyjatek ConnectException przy zakladaniu BusyFlag. Tresc wyjatku: " + e.toString());
                            } catch (IOException e) {
                                e.printStackTrace();
                                responseCode = -1;
                                Log.d("Problem37", "Wyjatek IOException przy zakladaniu BusyFlag. Tresc wyjatku: " + e.toString());
                            } finally {
                                if (response != null) {
                                    response.close();
                                }
                            }

                            // Status 200 leaves the return value empty, which the caller treats as
                            // success.
                            if (responseCode == 200) {
                                setBusyFlagReturnValue = "";
                                Log.d("Problem37", "BusyFlag zostala poprawnie zalozona. Ustawiam pusta zwrotke");
                            } else if (responseCode == 401) {
                                setBusyFlagReturnValue = "busyFlagOccupied";
                                Log.d("Problem37", "ResponseCode 401 przy probie zalozenia BusyFlag");
                            } else if (setBusyFlagConnectionProblem) {
                                setBusyFlagReturnValue = "noInternet";
                            } else {
                                setBusyFlagReturnValue = "qr$we8&83#7@8";
                                Log.d("Problem37", "Blad nieznanej przyczyny przy przesylaniu danych na rzecz BusyFlag. Kod bledu: " + responseCode);
                            }
                        }

                        setBusyFlagLatch.countDown();
                    }
                }

                new SetBusyFlagMainThread().start();

                try {
                    setBusyFlagLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d("Problem37", "Opuszczenie pierwszego latcha");

                // Retries only for the two recoverable outcomes. Any other result goes straight to
                // the callback below. Each kind of failure has its own counter, so the two caps
                // are independent.
                if ((setBusyFlagReturnValue.equals("noInternet") && setBusyFlagConnectionRetryCounter <= 10) || (setBusyFlagReturnValue.equals("busyFlagOccupied") && setBusyFlagOccupiedRetryCounter <= 5)) {
                    while (true) {

                        // The counter is incremented before the retry. With a persistent
                        // connection failure, retries continue while the counter is at most 10,
                        // giving 11 retries and 12 attempts. With a persistent occupied flag the
                        // cap is 5, giving 6 retries and 7 attempts.
                        if (setBusyFlagReturnValue.equals("noInternet")) {
                            setBusyFlagConnectionRetryCounter++;
                        } else if (setBusyFlagReturnValue.equals("busyFlagOccupied")) {
                            setBusyFlagOccupiedRetryCounter++;
                        }

                        // An occupied flag waits a randomized time, so competing clients are less
                        // likely to retry in lockstep. A connection failure waits a fixed 1500 ms.
                        if (setBusyFlagReturnValue.equals("busyFlagOccupied")) {
                            int waitingTime = getRandomWaitingTime();
                            Log.d("Problem37", "Proba numer " + setBusyFlagOccupiedRetryCounter + " zalozenia BusyFlag z powodu jej zajetosci. Bede czekal: " + waitingTime + " milisekund");
                            try {
                                Thread.sleep(waitingTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("Problem37", "Proba numer " + setBusyFlagConnectionRetryCounter + " zalozenia BusyFlag z powodu jej zajetosci.");
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Only per-attempt state is reset here. The retry counters are kept, so
                        // the caps apply across the whole loop.
                        setBusyFlagLatch = new CountDownLatch(1);
                        setBusyFlagInnerLatch = new CountDownLatch(1);
                        setBusyFlagReturnValue = "";
                        setBusyFlagConnectionProblem = false;

                        new SetBusyFlagMainThread().start();

                        try {
                            setBusyFlagLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The same test as the entry condition, negated. The loop stops on
                        // success, on an unrecoverable error, or when the cap for the current
                        // failure is exceeded.
                        if (!(setBusyFlagReturnValue.equals("noInternet") && setBusyFlagConnectionRetryCounter <= 10) && !(setBusyFlagReturnValue.equals("busyFlagOccupied") && setBusyFlagOccupiedRetryCounter <= 5)) {
                            break;
                        }
                    }

                    // Any of the three failure values reports failure. Only an empty value counts
                    // as success.
                    if (setBusyFlagReturnValue.equals("noInternet") || setBusyFlagReturnValue.equals("busyFlagOccupied") || setBusyFlagReturnValue.equals("qr$we8&83#7@8")) {
                        callback.busyFlagSetFail();
                    } else if (setBusyFlagReturnValue.equals("")) {
                        callback.busyFlagSetSuccess();
                    }

                } else if (setBusyFlagReturnValue.equals("")) {
                    callback.busyFlagSetSuccess();
                } else {
                    callback.busyFlagSetFail();
                }

                // Releases the next queued call. It is reached on every path of this thread, after
                // the callback has run.
                setBusyFlagWholeMethodLatch.countDown();
            }
        });

        callerThread.start();
    }

    /**
     * Releases the busy flag on a background thread and reports the outcome through the callback.
     * Calls are run one at a time: each waits for the previous call's whole-method latch to reach
     * zero first.
     */
    public void releaseBusyFlag(final BusyFlagReleaseCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                //Wait until a previous call of this method has finished
                synchronized (releaseBusyFlagWholeMethodLatchGuard) {
                    if(releaseBusyFlagWholeMethodLatch != null){
                        if(releaseBusyFlagWholeMethodLatch.getCount() > 0) {
                            try {
                                releaseBusyFlagWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    releaseBusyFlagWholeMethodLatch = new CountDownLatch(1);
                }
                // Fresh latches and a cleared result for this call. These fields are shared by
                // every call, which is why the calls must not overlap.
                releaseBusyFlagLatch = new CountDownLatch(1);
                releaseBusyFlagInnerLatch = new CountDownLatch(1);
                releaseBusyFlagReturnValue = "";
                releaseBusyFlagConnectionProblem = false;
                if(releaseBusyFlagConnectionRetryCounter != 0) {
                    releaseBusyFlagConnectionRetryCounter = 0;
                }


                // Performs one PATCH attempt and counts down releaseBusyFlagLatch when done,
                // whatever the outcome, so the waiting thread never blocks forever.
                class ReleaseBusyFlagMainThread extends Thread {

                    @Override
                    public void run() {

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        // With the Firebase REST API, PATCH with null values deletes those
                        // children, and keys containing "/" address nested paths. So this clears
                        // the four BusyFlag fields and records who released them in one request.
                        String jsonToSend = "{\"BusyFlag/CreatorID\" : null, \"BusyFlag/WriterID\" : null, \"BusyFlag/ExpirationStamp\" : null, \"BusyFlag/LastChange\" : null, \"BusyFlagRelease\" : \"UserID\"}";
                        final String languageNodeURL = databaseUrl + languageShortcut + ".json";
                        OkHttpClient client;
                        RequestBody body;
                        Request releaseBusyFlagRequest;

                        // Only the quoted placeholder value matches, because none of the keys
                        // contains "UserID". For example, a UserID of "u42" sends
                        // "BusyFlagRelease" : "u42".
                        jsonToSend = jsonToSend.replace("UserID", UserID);
                        int releaseBusyFlagConnectionCode = -1;
                        client = new OkHttpClient();
                        body = RequestBody.create(JSON, jsonToSend);
                        releaseBusyFlagRequest = new Request.Builder()
                                .url(languageNodeURL)
                                .patch(body)
                                .build();

                        // The response is closed in finally so the connection is released on every
                        // path.
                        Response releaseBusyFlagResponse = null;
                        try {
                            releaseBusyFlagResponse = client.newCall(releaseBusyFlagRequest).execute();
                            releaseBusyFlagConnectionCode = releaseBusyFlagResponse.code();

                        } catch (UnknownHostException uhe) {//No internet connection
                            releaseBusyFlagConnectionProblem = true;
                            Log.d("Problem37", "ConnectionProblem przy zwalnianiu BusyFlag");
                        }
                        catch (ConnectException ce) {//No internet connection that time
                            releaseBusyFlagConnectionProblem = true;
                            Log.d("Problem37", "Wyjatek ConnectException przy zwalnianiu BusyFlag. Tresc wyjatku: " + ce.toString());
                        }
                        catch (IOException otherIOException) {
                            otherIOException.printStackTrace();
                            releaseBusyFlagConnectionCode = -1;
                            Log.d("Problem37", "Wyjatek IOException przy zwalnianiu BusyFlag. Tresc wyjatku: " + otherIOException.toString());
                        }
                        finally {
                            if(releaseBusyFlagResponse != null) {
                                releaseBusyFlagResponse.close();
                            }
                        }
                        // 200 means released and 401 is reported as "timExpir". Any other code, or
                        // -1 without a connection problem, becomes the generic failure marker.
                        if(releaseBusyFlagConnectionCode == 200){
                            releaseBusyFlagReturnValue = "";
                            Log.d("Problem37", "BusyFlag zostala poprawnie zwolniona. Ustawiam pusta zwrotke");
						}
						else if (releaseBusyFlagConnectionCode == 401) {
                            releaseBusyFlagReturnValue = "timExpir";
                            Log.d("Problem37", "ResponseCode 401 przy probie zwolnienia BusyFlag");
						}
                        else if(releaseBusyFlagConnectionProblem){
                            releaseBusyFlagReturnValue = "noInternet";
						}
                        else{
                            releaseBusyFlagReturnValue = "qr$we8&83#7@8";
                            Log.d("Problem37", "Blad nieznanej przyczyny przy przesylaniu danych na rzecz zwolnienia BusyFlag. Kod bledu: " + releaseBusyFlagConnectionCode);
                        }

                        releaseBusyFlagLatch.countDown();
                    }
                }
                ReleaseBusyFlagMainThread releaseBusyFlagMainThread = new ReleaseBusyFlagMainThread();
                releaseBusyFlagMainThread.start();
                // Blocks this caller thread until the network thread has stored its result.
                try {
                    releaseBusyFlagLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d("Problem37", "Opuszczenie pierwszego latcha");

                //Retry after a pause while there is no connection
                if (releaseBusyFlagReturnValue.equals("noInternet")
                        && releaseBusyFlagConnectionRetryCounter <= 10) {
                    boolean wasConnecionProblem = true;
                    do {
                        releaseBusyFlagConnectionRetryCounter++;
                        Log.d("Problem37", "Proba numer " + releaseBusyFlagConnectionRetryCounter + " zwolnienia BusyFlag.");
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each retry starts from a new latch and a cleared result, so the previous
                        // attempt's outcome cannot leak into this one.
                        releaseBusyFlagLatch = new CountDownLatch(1);
                        releaseBusyFlagInnerLatch = new CountDownLatch(1);
                        releaseBusyFlagReturnValue = "";
                        releaseBusyFlagConnectionProblem = false;
                        releaseBusyFlagMainThread = new ReleaseBusyFlagMainThread();
                        releaseBusyFlagMainThread.start();
                        try {
                            releaseBusyFlagLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The loop stops on the first result other than "noInternet", or once the
                        // attempt limit is exceeded. The callback is invoked exactly once, at that
                        // point.
                        if (!releaseBusyFlagReturnValue.equals("noInternet")
                                || releaseBusyFlagConnectionRetryCounter > 10) {
                            wasConnecionProblem = false;
                            if(releaseBusyFlagReturnValue.equals("noInternet") || releaseBusyFlagReturnValue.equals("qr$we8&83#7@8")) {
                                callback.busyFlagReleaseFinished(false);

                            }
                            else if(releaseBusyFlagReturnValue.equals("")){
                                callback.busyFlagReleaseFinished(true);
                            }
                            else {
                                callback.busyFlagReleaseFinished(false);
                            }
                        }
                    }
                    while (wasConnecionProblem);
                }
                else {
                    if(releaseBusyFlagReturnValue.equals("")){
                        callback.busyFlagReleaseFinished(true);
                    }
                    else {
                        callback.busyFlagReleaseFinished(false);
                    }
                }
                // Lets the next queued releaseBusyFlag call proceed. This is reached on every path
                // through run().
                releaseBusyFlagWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * Sends dataToWrite as one PATCH to the language node and reports writeSuccess or writeFail.
     * Calls are serialized through writeInWholeMethodLatch, in the same way as releaseBusyFlag.
     */
    public void writeInFirebaseDB(final Map<String, Object> dataToWrite, final WriteInFirebaseCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                //Wait until a previous call of this method has finished
                synchronized (writeInWholeMethodLatchGuard) {
                    if(writeInWholeMethodLatch != null){
                        if(writeInWholeMethodLatch.getCount() > 0) {
                            try {
                                writeInWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    writeInWholeMethodLatch = new CountDownLatch(1);
                }
                // The result fields are shared, so they are reset for this call only after the
                // previous call has finished.
                writeInLatch = new CountDownLatch(1);
                writeInReturnValue = "";
                writeInConnectionProblem = false;
                if(writeInConnectionRetryCounter != 0) {
                    writeInConnectionRetryCounter = 0;
                }

                class WriteInMainThread extends Thread {

                    @Override
                    public void run() {

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        final String languageNodeURL = databaseUrl + languageShortcut + ".json";
                        OkHttpClient client;
                        RequestBody body;
                        Request writeInRequest;
                        // serializeNulls keeps entries whose value is null, so with PATCH they
                        // delete the corresponding children instead of being dropped from the
                        // JSON.
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        String jsonToSend = gson.toJson(dataToWrite);
                        Log.d("Problem42", "JSON do przeslania:\n" + jsonToSend);

                        if(!writeInReturnValue.equals("qr$we8&83#7@8")) {
                            int writeInConnectionCode = -1;
                            client = new OkHttpClient();
                            body = RequestBody.create(JSON, jsonToSend);
                            writeInRequest = new Request.Builder()
                                    .url(languageNodeURL)
                                    .patch(body)
                                    .build();

                            Response writeInResponse = null;
                            try {
                                writeInResponse = client.newCall(writeInRequest).execute();
                                writeInConnectionCode = writeInResponse.code();

                            } catch (UnknownHostException uhe) {
                                writeInConnectionProblem = true;
                            } catch (ConnectException ce) {//No internet connection that time
                                writeInConnectionProblem = true;
                            } catch (IOException otherIOException) {
                                otherIOException.printStackTrace();
                                writeInConnectionCode = -1;
                            } finally {
                                if (writeInResponse != null) {
                                    writeInResponse.close();
                                }
                            }
                            // 200 is success and 401 maps to "writeForbid". Anything else without
                            // a connection problem is the generic failure.
                            if (writeInConnectionCode == 200) {
                                writeInReturnValue = "";
                            } else if (writeInConnectionCode == 401) {
                                writeInReturnValue = "writeForbid";
                            } else if (writeInConnectionProblem) {
                                writeInReturnValue = "noInternet";
                            } else {
                                writeInReturnValue = "qr$we8&83#7@8";
                            }
                        }
                        // Counted down on every path so the waiting thread resumes.
                        writeInLatch.countDown();
                    }
                }

                WriteInMainThread writeInMainThread = new WriteInMainThread();

                writeInMainThread.start();
                try {
                    writeInLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Retry after a pause while there is no connection
                if (writeInReturnValue.equals("noInternet") && writeInConnectionRetryCounter <= 5) {
                    boolean wasConnectionProblem = true;
                    do {
                        writeInConnectionRetryCounter++;
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        writeInLatch = new CountDownLatch(1);
                        writeInReturnValue = "";
                        writeInConnectionProblem = false;
                        writeInMainThread = new WriteInMainThread();
                        writeInMainThread.start();
                        try {
                            writeInLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The loop ends on any other result or after the last retry, and exactly
                        // one callback is invoked.
                        if (!writeInReturnValue.equals("noInternet") || writeInConnectionRetryCounter > 5) {
                            wasConnectionProblem = false;
                            if (writeInReturnValue.equals("noInternet") || writeInReturnValue.equals("qr$we8&83#7@8")) {
                                callback.writeFail();
                            }
                            else if (writeInReturnValue.equals("")) {
                                callback.writeSuccess();
                            }
                            else {
                                callback.writeFail();
                            }
                        }
                    }
                    while (wasConnectionProblem);
                }
                else {
                    if(writeInReturnValue.equals("")){
                        callback.writeSuccess();
                    }
                    else {
                        callback.writeFail();
                    }
                }
                // Releases the next queued call of this overload.
                writeInWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**
     * Same flow as the other overload, with its own latches and state, so the two overloads can
     * run concurrently. Outcomes are reported as writeSuccess, onPermissionDenied (401) or
     * onConnectionProblem.
     */
    public void writeInFirebaseDB(final Map<String, Object> dataToWrite, final WriteInFirebaseExtendedCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                //Wait until a previous call of this method has finished
                synchronized (writeInExtWholeMethodLatchGuard) {
                    if(writeInExtWholeMethodLatch != null){
                        if(writeInExtWholeMethodLatch.getCount() > 0) {
                            try {
                                writeInExtWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    writeInExtWholeMethodLatch = new CountDownLatch(1);
                }
                writeInExtLatch = new CountDownLatch(1);
                writeInExtReturnValue = "";
                writeInExtConnectionProblem = false;
                if(writeInExtConnectionRetryCounter != 0) {
                    writeInExtConnectionRetryCounter = 0;
                }

                class WriteInMainThread extends Thread {

                    @Override
                    public void run() {

                        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        final String languageNodeURL = databaseUrl + languageShortcut + ".json";
                        OkHttpClient client;
                        RequestBody body;
                        Request writeInExtRequest;
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        // Nulls are serialized so that PATCH removes those children.
                        String jsonToSend = gson.toJson(dataToWrite);

                        if(!writeInExtReturnValue.equals("qr$we8&83#7@8")) {
                            int writeInExtConnectionCode = -1;
                            client = new OkHttpClient();
                            body = RequestBody.create(JSON, jsonToSend);
                            writeInExtRequest = new Request.Builder()
                                    .url(languageNodeURL)
                                    .patch(body)
                                    .build();

                            Response writeInExtResponse = null;
                            try {
                                writeInExtResponse = client.newCall(writeInExtRequest).execute();
                                writeInExtConnectionCode = writeInExtResponse.code();

                            } catch (UnknownHostException uhe) {
                                writeInExtConnectionProblem = true;
                            } catch (ConnectException ce) {//No internet connection that time
                                writeInExtConnectionProblem = true;
                            } catch (IOException otherIOException) {
                                otherIOException.printStackTrace();
                                writeInExtConnectionCode = -1;
                            } finally {
                                if (writeInExtResponse != null) {
                                    writeInExtResponse.close();
                                }
                            }
                            if (writeInExtConnectionCode == 200) {
                                writeInExtReturnValue = "";
                            } else if (writeInExtConnectionCode == 401) {
                                writeInExtReturnValue = "writeForbid";
                            } else if (writeInExtConnectionProblem) {
                                writeInExtReturnValue = "noInternet";
                            } else {
                                writeInExtReturnValue = "qr$we8&83#7@8";
                            }
                        }
                        writeInExtLatch.countDown();
                    }
                }

                WriteInMainThread writeInMainThread = new WriteInMainThread();

                writeInMainThread.start();
                try {
                    writeInExtLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //Retry after a pause while there is no connection
                if (writeInExtReturnValue.equals("noInternet") && writeInExtConnectionRetryCounter <= 5) {
                    boolean wasConnectionProblem = true;
                    do {
                        writeInExtConnectionRetryCounter++;
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        writeInExtLatch = new CountDownLatch(1);
                        writeInExtReturnValue = "";
                        writeInExtConnectionProblem = false;
                        writeInMainThread = new WriteInMainThread();
                        writeInMainThread.start();
                        try {
                            writeInExtLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A lasting "noInternet" and the generic failure marker are both reported
                        // as onConnectionProblem.
                        if (!writeInExtReturnValue.equals("noInternet") || writeInExtConnectionRetryCounter > 5) {
                            wasConnectionProblem = false;
                            if(writeInExtReturnValue.equals("noInternet") || writeInExtReturnValue.equals("qr$we8&83#7@8")) {
                                callback.onConnectionProblem();
                            }
                            else if (writeInExtReturnValue.equals("writeForbid")) {
                                callback.onPermissionDenied();
                            }
                            else if (writeInExtReturnValue.equals("")) {
                                callback.writeSuccess();
                            }
                        }
                    }
                    while (wasConnectionProblem);
                }
                else {
                    if(writeInExtReturnValue.equals("")){
                        callback.writeSuccess();
                    }
                    else if (writeInExtReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    }
                    else {
                        callback.onConnectionProblem();
                    }
                }
                // Lets the next queued call of this overload start.
                writeInExtWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**Writes a check entry to the user's DataCheck node in order to verify write permission and reports the result to the callback*/
    public void checkDataStateWithHttp(final String nodeName, final String abbrevNameOrKey, final boolean isNewStyle, final boolean isExcludeOwn,
                                       final CheckDataStateCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Serializes whole runs: a new call waits here until the previous run counts down
                // its latch at the end, so runs never share the chkDat fields. The check and the
                // new latch are made under one monitor, so two waiting runs cannot both pass with
                // the same old latch.
                synchronized (chkDatWholeMethodLatchGuard) {
                    if (chkDatWholeMethodLatch != null) {
                        if (chkDatWholeMethodLatch.getCount() > 0) {
                            try {
                                chkDatWholeMethodLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    chkDatWholeMethodLatch = new CountDownLatch(1);
                }
                // Per-run state is reset before the first attempt, because the fields keep the
                // previous run's result.
                chkDatLatch = new CountDownLatch(1);
                chkDatReturnValue = "";
                chkDatConnectionProblem = false;
                chkDatConnectionRetryCounter = 0;
                // One attempt: it builds the body, PUTs it once and stores the outcome in
                // chkDatReturnValue. The waiting thread reads that value only after chkDatLatch is
                // released.
                final class CheckDataMainThread extends Thread {
                    public CheckDataMainThread() {}

                    public void run() {
                        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                        String jsonToSend = "";
                        // Firebase REST endpoint. The ".json" suffix selects the REST API, and PUT
                        // replaces the whole DataCheck node of the user with the body.
                        String languageNodeURL = databaseUrl + languageShortcut + "/Users/" + UserID + "/DataCheck.json";

                        if (nodeName.equals("UnknownAbbrevCheck")) {
                            jsonToSend = "{\"UnknownAbbrevCheck\" : {";
                        } else if (nodeName.equals("AnswerRateCheck")) {
                            jsonToSend = "{\"AnswerRateCheck\" : {";
                        } else if (nodeName.equals("SyncCandRateCheck")) {
                            jsonToSend = "{\"SyncCandRateCheck\" : {";
                        } else if (nodeName.equals("NotifyAnswerCheck")) {
                            jsonToSend = "{\"NotifyAnswerCheck\" : {";
                        }
                        // The value is quoted and escaped so that it cannot break the JSON structure
                        String quotedAbbrev = JSONObject.quote(String.valueOf(abbrevNameOrKey));
                        // NotifyAnswerCheck stores the value as AbbrevName; the other nodes store
                        // it under ExcludeOwn or IncludeOwn.
                        if (!nodeName.equals("NotifyAnswerCheck")) {
                            if (isExcludeOwn) {
                                jsonToSend = jsonToSend.concat("\"ExcludeOwn\" : " + quotedAbbrev + ",");
                            } else {
                                jsonToSend = jsonToSend.concat("\"IncludeOwn\" : " + quotedAbbrev + ",");
                            }
                            if (isNewStyle) {
                                // {".sv": "timestamp"} is the Firebase server-value placeholder,
                                // replaced by the server's time on write. Only the key NewStyle or
                                // OldStyle tells the two styles apart.
                                jsonToSend = jsonToSend.concat("\"NewStyle\" : {\".sv\" : \"timestamp\"}}}");
                            } else {
                                jsonToSend = jsonToSend.concat("\"OldStyle\" : {\".sv\" : \"timestamp\"}}}");
                            }
                        } else {
                            if (isNewStyle) {
                                jsonToSend = jsonToSend.concat("\"AbbrevName\" : " + quotedAbbrev + ", \"NewStyle\" : {\".sv\" : \"timestamp\"}}}");
                            } else {
                                jsonToSend = jsonToSend.concat("\"AbbrevName\" : " + quotedAbbrev + ", \"OldStyle\" : {\".sv\" : \"timestamp\"}}}");
                            }
                        }

                        // The fields are reset to "" before every start, so in this flow the
                        // request is always sent.
                        if (!chkDatReturnValue.equals("qr$we8&83#7@8")){
                            Response response = null;
                            int responseCode = -1;
                            OkHttpClient client = new OkHttpClient();
                            RequestBody body = RequestBody.create(JSON, jsonToSend);
                            Request request = new Request.Builder()
                                    .url(languageNodeURL)
                                    .put(body)
                                    .build();
                            // UnknownHost and Connect failures mark a connection problem and lead
                            // to a retry. Any other IOException leaves the code at -1 without that
                            // mark and ends as an unknown response.
                            try{
                                response = client.newCall(request).execute();
                                responseCode = response.code();
                            } catch (UnknownHostException cath1){
                                chkDatConnectionProblem = true;
                            } catch (ConnectException cath2){
                                chkDatConnectionProblem = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                responseCode = -1;
                            } finally{
                                if (response != null){
                                    response.close();
                                }
                            }
                            // 200 gives "" (success) and 401 gives "writeForbid". Every other
                            // code, including -1, gives "noInternet" when the connection failed,
                            // otherwise the unknown-response value.
                            if (responseCode == 200) {
                                chkDatReturnValue = "";
                            } else if (responseCode == 401) {
                                chkDatReturnValue = "writeForbid";
                            } else {
                                if (chkDatConnectionProblem){
                                    chkDatReturnValue = "noInternet";
                                } else{
                                    chkDatReturnValue = "qr$we8&83#7@8";/*If nothing else: unknown response*/
                                }
                            }
                        }
                        // Always reached, also after an exception, so the waiting thread is never
                        // left blocked by a failed request.
                        chkDatLatch.countDown();
                    }
                }
                new CheckDataMainThread().start();
                try {
                    chkDatLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Retries only connection failures. The counter starts at 0 and is raised before
                // each retry, and the loop stops after the retry where it reaches 6. That means at
                // most 6 retries, 1.5 s apart, so 7 attempts in all, about 9 s of sleeping.
                if (chkDatReturnValue.equals("noInternet") && chkDatConnectionRetryCounter <= 5) {
                    while (true) {
                        chkDatConnectionRetryCounter += 1;
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each retry needs a fresh latch and a cleared result; the old latch is
                        // already at zero and would not block.
                        chkDatLatch = new CountDownLatch(1);
                        chkDatReturnValue = "";
                        chkDatConnectionProblem = false;
                        new CheckDataMainThread().start();
                        try {
                            chkDatLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!(chkDatReturnValue.equals("noInternet") && chkDatConnectionRetryCounter <= 5)) {
                            break;
                        }
                    }
                    // After retries, an unknown response is reported as a connection problem, just
                    // like a lasting "noInternet".
                    if (chkDatReturnValue.equals("noInternet") || chkDatReturnValue.equals("qr$we8&83#7@8")) {
                        callback.onConnectionProblem();
                    } else if (chkDatReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    } else if (chkDatReturnValue.equals("")) {
                        callback.writeSuccess();
                    }
                } else {
                    // No retry was made: anything other than success or "writeForbid" counts as a
                    // connection problem.
                    if (chkDatReturnValue.equals("")) {
                        callback.writeSuccess();
                    } else if (chkDatReturnValue.equals("writeForbid")) {
                        callback.onPermissionDenied();
                    } else {
                        callback.onConnectionProblem();
                    }
                }
                // Releases the next waiting run. It is only reached after the callback has
                // returned, so a callback that blocks holds up every later run.
                chkDatWholeMethodLatch.countDown();
            }
        }).start();
    }

    /**Returns a random waiting time between 800 and 3799 milliseconds*/
    public int getRandomWaitingTime(){
        Random rnd = new Random();
        // nextInt(3000) yields 0..2999, so the result is 800..3799, e.g. 0 gives 800 and 2999
        // gives 3799.
        return rnd.nextInt(3000) + 800;
    }

    /**Performs a GET request and returns the first line of the response, or an empty string on error*/
    public String getJSONFromHttpRequest(String url){
        String toRet = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet();
            URI website = new URI(url);
            request.setURI(website);
            HttpResponse response = httpclient.execute(request);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            // Only the first line of the body is returned; a reply spread over several lines is
            // cut. It is null if the body is empty.
            toRet = in.readLine();
        } catch(Exception e) {
            Log.e("log_tag", "Error in http connection "+e.toString());
        }
        return toRet;
    }

    public void proba(){
        ArrayList<String> wszystkie = new ArrayList<>(Arrays.asList(UnknownAbbrevsConsts.UNKNOWN_ALL_SPECIAL_SIGNS));
        ArrayList<String> odsiewane = new ArrayList<>(Arrays.asList(UnknownAbbrevsConsts.UNKNOWN_FORBIDDEN_SPECIAL_SIGNS_FOR_ABBREVS));
        // These characters are not allowed in Firebase keys, so they are dropped before being used
        // in "Wartosc_" keys.
        ArrayList<String> dodatkowe = new ArrayList<>(Arrays.asList(".","#","$","[","]"));
        // Iterates backwards so removing by index does not shift the elements still to be checked.
        for (int i = wszystkie.size() - 1; i >= 0; i--){
            if (odsiewane.contains(wszystkie.get(i))){
                wszystkie.remove(i);
            }
        }
        for (int i = wszystkie.size() - 1; i >= 0; i--){
            if (dodatkowe.contains(wszystkie.get(i))){
                wszystkie.remove(i);
            }
        }
        Log.d("Problem33", "Bede testowal znaki: " + wszystkie.toString());
        for (int i = 0; i < wszystkie.size(); i++){
            // Writes the index as a string under one key per remaining sign. These writes are
            // queued without waiting, and the reads below run afterwards.
            FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevs").child("Wartosc_" + wszystkie.get(i)).setValue(String.valueOf(i));
        }
        final Object synchro = new Object();
        // The inner thread needs a final list, so a copy of the filtered list is used.
        final ArrayList<String> wszystkie1 = new ArrayList<>(wszystkie);
        // Listener that logs every value read back
        final ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                // The callback hands the work to a new thread and counts down the latch there. The
                // synchro lock keeps the log lines of one read together.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (synchro) {
                            if (dataSnapshot != null) {
                                if (dataSnapshot.exists()){
                                    Log.d("Problem33", "Klucz: " + dataSnapshot.getKey());
                                    Log.d("Problem33", "Wartosc: " + dataSnapshot.getValue().toString());
                                } else{
                                    Log.d("Problem33", "DataSnapshot nie istnieje");
                                }
                            } else{
                                Log.d("Problem33", "DataSnapshot jest nullem");
                            }
                            // Releases the read loop so it can ask for the next key, on success or
                            // on a missing value.
                            mojLatch.countDown();
                        }
                    }
                }).start();
            }

            @Override
            public void onCancelled(final DatabaseError databaseError) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (synchro) {
                            Log.d("Problem33", "Wystapil blad. Tresc: " + databaseError.toString());
                            // A cancelled read also releases the loop, so one failing key does not
                            // stop the rest.
                            mojLatch.countDown();
                        }
                    }
                }).start();
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < wszystkie1.size(); i++){
                    // A new latch per key makes the reads strictly one after another. The listener
                    // always counts down the latch that is current at that moment.
                    mojLatch = new CountDownLatch(1);
                    FirebaseDatabase.getInstance().getReference().child(languageShortcut).child("SyncAbbrevs").child("Wartosc_" + wszystkie1.get(i)).addListenerForSingleValueEvent(listener);
                    try {
                        mojLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
