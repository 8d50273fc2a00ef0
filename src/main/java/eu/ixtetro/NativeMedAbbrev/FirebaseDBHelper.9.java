package eu.ixtetro.NativeMedAbbrev;

import android.util.Log;
import eu.ixtetro.UnknownAbbrevs.CheckDataStateCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsConsts;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class FirebaseDBHelper {

    Map<String, IFirebaseDBHelper> observers = null;


    FirebaseLocalDAO firebaseLocalDAO = null;
    final Object firebaseLocalDAOGuard = new Object();


    // ---------------------------------------------------------------------------------------------
    // Komponenty wykrywające koniec wykonywania się konstruktora:
    CountDownLatch constructWholeMethodLatch = null;
    final Object constructWholeMethodLatchGuard = new Object();
    // ---------------------------------------------------------------------------------------------


    // ---------------------------------------------------------------------------------------------
    // Komponenty stosowane do wyboru skrótu, o który należy zapytać:
    String loadAbbAbbrevName = null;
    String loadAbbAbbrevNodeKey = null;
    boolean loadAbbIsNewStyle = false;


    // Komponenty zabezpieczające przed równoległym wykonaniem metody loadDataForUnknownAbbrevAsk oraz
    // wykrywające koniec jej wykonywania się:
    CountDownLatch loadAbbWholeMethodLatch = null;
    final Object loadAbbWholeMethodLatchGuard = new Object();


    // Komponenty do oczekiwania na wyniki asynchronicznych zapytań oraz sterujące powtórzeniami
    // wyboru skrótu:
    CountDownLatch loadAbbAbbrevCheckLatch = null;
    CountDownLatch loadAbbContainsSignsLatch = null;
    volatile boolean loadAbbRepeatAbbrevChoose = false;
    volatile boolean loadAbbRepeatExcludeOwn = false;
    int loadAbbRepeatCounter = 0;
    // ---------------------------------------------------------------------------------------------


    // ---------------------------------------------------------------------------------------------
    // Komponenty zabezpieczające przed równoległym wykonaniem metody loadDataForAnswerRate oraz
    // wykrywające koniec jej wykonywania się:
    CountDownLatch loadAnsWholeMethodLatch = null;
    final Object loadAnsWholeMethodLatchGuard = new Object();

    boolean isIpixUser = false;
    // ---------------------------------------------------------------------------------------------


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


}
