/*
 * Runs work off the main thread: execute starts a new Thread on every call to run doInBackground.
 * The result is then posted to onPostExecute through LVDOAdUtil.runOnUiThread. If doInBackground
 * throws, that thread ends and onPostExecute is never called.
 */
package com.elviza.android.ads;

public abstract class AsyncTask<Params, Result> {

  public abstract Result doInBackground(Params... params);
  public void onPostExecute(Result result) { /** no op **/ }

  @SuppressWarnings("unchecked")
  public final void execute(final Params... params) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        deliverResult(AsyncTask.this, doInBackground(params));
      }
    }; thread.start();
  }

  /**
   * Static and raw-typed, so the unchecked conversion from Object to Result happens in this one
   * place.
   */
  public static void deliverResult(AsyncTask task, Object params) {
    task.postResult(params);
  }

  @SuppressWarnings("unchecked")
  private void postResult(final Result result) {
    LVDOAdUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        onPostExecute(result);
      }
    });
  }

}
