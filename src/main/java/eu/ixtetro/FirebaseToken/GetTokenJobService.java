/*
 * Runs the notification-token upload as a scheduled job. onStartJob starts TokenFuture's work on a
 * fresh thread and blocks that thread on the returned Future. It turns the Future's boolean into
 * completion or error of an RxJava Completable observed on the main thread. Success ends the job
 * without rescheduling, failure asks the scheduler to retry, and onStopJob disposes the
 * subscription, which cancels a Future that is still running.
 */
package eu.ixtetro.FirebaseToken;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class GetTokenJobService extends JobService {

	public static final int JOB_ID = 11112;
	private Disposable subscription = null;

	@Override
	public boolean onStartJob(final JobParameters jobParameters)
	{

		subscription = Completable.create(new CompletableOnSubscribe()
		{
			@Override
			public void subscribe(final CompletableEmitter e)
			{
				boolean retFromFuture = false;
				final Future<Boolean> fut = new TokenFuture().process(getApplicationContext());
				// Disposing the subscription cancels the Future with interruption, so a stopped
				// job does not keep the worker thread busy.
				e.setCancellable(() ->
				{
					if (!fut.isDone())
						fut.cancel(true);
				});

				try
				{
					// Cancellation, interruption and execution failures all leave retFromFuture
					// false, which is then reported as an error.
					retFromFuture = fut.get();
				}
				catch (CancellationException ignored) {}
				catch (InterruptedException | ExecutionException ignored) { }
				// After disposal nothing is emitted, so a stopped job never calls jobFinished.
				if (!e.isDisposed())
				{
					if (retFromFuture)
						e.onComplete();
					else
						e.onError(new Throwable("Nie udalo sie zapisac tokena"));
				}
			}
		}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action()
		{
			@Override
			public void run() throws Exception
			{
				jobFinished(jobParameters, false);
			}
		}, new Consumer<Throwable>()
		{
			@Override
			public void accept(Throwable throwable)
			{
				jobFinished(jobParameters, true);
			}
		});

		// Returning true keeps the job open until one of the two callbacks calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters)
	{
		if (subscription != null && !subscription.isDisposed())
			subscription.dispose();

		// True asks the scheduler to run the job again after it was stopped.
		return true;
	}
}
