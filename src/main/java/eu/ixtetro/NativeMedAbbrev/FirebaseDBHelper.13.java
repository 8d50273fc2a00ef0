package eu.ixtetro.NativeMedAbbrev;
import android.os.AsyncTask;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import eu.ixtetro.UnknownAbbrevs.BusyFlagReleaseCallback;
import eu.ixtetro.UnknownAbbrevs.BusyFlagSetCallback;
import eu.ixtetro.UnknownAbbrevs.ContainsSignsCallback;
import eu.ixtetro.UnknownAbbrevs.FirebaseLocalDAO;
import eu.ixtetro.UnknownAbbrevs.IFirebaseDBHelper;
import eu.ixtetro.UnknownAbbrevs.UnknownAbbrevsStorage;
import eu.ixtetro.UnknownAbbrevs.WriteInFirebaseCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

// onVotedAgainst handles a vote against the answer to an abbreviation: it sets up Firebase
// listeners, checks the collected vote data and writes the resulting changes back to the database.
public class FirebaseDBHelper {
	Map<String, IFirebaseDBHelper> observers;
	String languageShortcut = ""; 
	String UserID = "";
	final Object observersGuard = new Object();
	
	FirebaseLocalDAO firebaseLocalDAO = null;
	final Object firebaseLocalDAOGuard = new Object();
	
	CountDownLatch constructWholeMethodLatch = null;
	final Object constructWholeMethodLatchGuard = new Object();
	
	final Object voForListenersTimeoutGuard = new Object();	
	public class ListenerTimeoutFlag{
		private boolean flag = false;
		public boolean getFlag(){ return flag; }
		public void setFlag(boolean f){ flag = f; }
	}
	public class ListenerTimeoutThread extends Thread{
		
		long timeout = 10000L; // 10 sekúnd
		ListenerTimeoutFlag flag2;	
		CountDownLatch latch2;
		final Object guard;
		public boolean turnedOff;
		
		public ListenerTimeoutThread(ListenerTimeoutFlag flag, Object guard, CountDownLatch latch){
			flag2 = flag;
			latch2 = latch;
			this.guard = guard;
			turnedOff = false;
		}
		
		@Override
		public void run(){
			
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized(guard){
				if(!turnedOff){
					flag2.setFlag(true);
					if(latch2 != null) latch2.countDown();
				}
			}
			
		}
		
	}
	
	public final Object voForListenersGuard=new Object();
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
	String voAgAnswerAuthor = null;
	String voAgQueryAuthorAbbrevName = null;
	String voAgRefCountLastIndex = null;
	String voAgRefTotCountLastIndex = null;
	String voAgAbbrevNodeKey = null;
	String voAgAnswerInAnswersNode = null;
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
	CountDownLatch voAgContainsSignsLatch = null;
	Map<String, Object> voAgAddMap = null;
	boolean voAgIsEmptyVoting = false;
	boolean voAgIsNewStyle = false;
	ListenerTimeoutFlag voAgListenersTimeout = null;
	final Object voAgListenersTimeoutGuard = new Object();
	public final Object voAgListenersGuard = new Object();
	final Object voAgWholeMethodLatchGuard = new Object();
	
	boolean isIpixUser = false;
	
	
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
		
}
