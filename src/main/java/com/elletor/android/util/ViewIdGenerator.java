/*
 * An eagerly created singleton that hands out view ids: API 17+ uses View.generateViewId, and
 * older devices use an internal counter whose first id is 1.
 */
package com.elletor.android.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {

	private AtomicInteger seq;
	private static ViewIdGenerator instance = new ViewIdGenerator();

	private ViewIdGenerator() {
		seq = new AtomicInteger(0);
	}

	public int getUniqueId(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return View.generateViewId();
		} else {
			return seq.incrementAndGet();
		}
	}

	public static ViewIdGenerator getInstance(){
		return instance;
	}
}
