/*
 * A parameterless AsyncTask whose background step delegates to the overridable performWork, which
 * does nothing by default.
 */
package com.fennovo.core;

public class VoidAsyncTask extends android.os.AsyncTask<Void,Void,Void>{

	@Override
	protected Void doInBackground(Void... params) {
		return performWork(params);
	}
	
	protected Void performWork(Void... params){
		return null;
	}

}
