package eu.ixtetro.NativeMedAbbrev;

import android.content.SharedPreferences;
import com.google.firebase.database.ValueEventListener;
import eu.ixtetro.UnknownAbbrevs.CheckDBService;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    /**
     * Mutable holder for the timeout result. It has no locking of its own, so reads and writes
     * should happen under the same guard object the timeout thread locks.
     */
    public class ListenerTimeoutFlag {
        private boolean flag = false;
        public boolean getFlag() {
            return flag;
        }
        public void setFlag(boolean f) {
            flag = f;
        }
    }

    // Raises the timeout flag and releases the latch once the timeout passes, unless turned off first
    public class ListenerTimeoutThread extends Thread {
        /**
         * Shared flag, raised by this thread only when the timeout wins.
         */
        ListenerTimeoutFlag flag2;
        CountDownLatch latch2;
        /**
         * Read under the guard after the sleep. Set it while holding the same guard, or the flag
         * may still be raised after the caller considered the wait finished.
         */
        public boolean turnedOff;
        /**
         * The lock that makes the turnedOff check and the flag and latch update a single step
         * relative to the caller.
         */
        final Object guard;

        /**
         * Timeout in milliseconds, so 10000 means 10 seconds.
         */
        long timeout = 10000l;

        /**
         * Construction does not start the timer; the delay begins only when start() is called.
         */
        public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object g, CountDownLatch latch) {
            flag2 = flag;
            latch2 = latch;
            guard = g;
            turnedOff = false;
        }

        @Override
        public void run() {
            // An interrupt ends the sleep early and falls through to the check below. An interrupt
            // without turnedOff set therefore fires the timeout ahead of time.
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checking turnedOff and raising the flag inside one block means that either the
            // turn-off or the timeout takes effect, never half of each.
            synchronized (guard) {
                if (!turnedOff) {
                    flag2.setFlag(true);
                    // With a null latch, only the flag is raised and nobody is woken.
                    if (latch2 != null) {
                        // This counts the latch down by one only. A waiter on a latch with a count
                        // above one is not released by this timeout alone.
                        latch2.countDown();
                    }
                }
            }
        }
    }


    /** Für loadNewAns **/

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

    public FirebaseDBHelper(SharedPreferences pr, String lang, CheckDBService s) {}
}
