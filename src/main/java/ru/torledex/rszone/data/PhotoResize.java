/*
 * Abstract AsyncTask base that takes String inputs and yields a String; subclasses supply the
 * background work.
 */
package ru.torledex.rszone.data;

import android.content.Context;
import android.os.AsyncTask;

public abstract class PhotoResize  extends AsyncTask<String, Void, String> {
	 
    private final Context context;
    private String _url;
 
    public PhotoResize(Context context, String url) {
        this.context = context; 
        this._url = url;
    } 
}
