// Stand-in for Google Play services: a call's result. The stand-in's calls are done when they return.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R>
{
	private final R result;

	public PendingResult(R result)
	{
		this.result = result;
	}

	public R await()
	{
		return result;
	}

	// As the library does, the callback gets the result on the main thread.
	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onResult(result);
			}
		});
	}
}
