package eu.ixtetro.NativeMedAbbrev;

import android.content.SharedPreferences;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDBService;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the shared state for several database operations: a database reference, observers,
 * per-operation listeners, timeout threads, latches and result fields. Each operation has its own
 * guard objects, so operations do not contend for one lock. The fields are plain instance state,
 * so two runs of the same operation at the same time would overwrite each other's values.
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
	
}
