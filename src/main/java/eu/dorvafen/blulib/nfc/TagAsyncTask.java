/*
 * Base for background tag work on Android's AsyncTask: doInBackground runs the subclass's runWork
 * off the UI thread and always yields null, and onPostExecute passes that result to deliverResult
 * on the UI thread.
 */
package eu.dorvafen.blulib.nfc;

import android.os.AsyncTask;

public abstract class TagAsyncTask extends AsyncTask<Void, Integer, String> {

    public TagAsyncTask()
    {
        super();
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected String doInBackground(Void... urls) {
        runWork();
        return (null);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected abstract void runWork();

    protected abstract void deliverResult(String result);

}
