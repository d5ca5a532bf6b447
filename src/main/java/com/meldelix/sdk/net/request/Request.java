package com.meldelix.sdk.net.request;

/**
 * A unit of network work that the ConnectionManager runs on its thread pool: onPreExecute,
 * execute and onPostExecuteExecutionThread run in turn on a pool thread, then onPostExecute once
 * the task has finished. A cancelled request gets cancel instead of onPostExecute.
 */
public interface Request {

    public enum Type {
        GET, POST
    }

    public boolean isImmediate();

    public void setError(int code, String message);

    public void cancel();

    public void onPreExecute();

    public void execute();

    public void onPostExecuteExecutionThread();

    public void onPostExecute();
}
