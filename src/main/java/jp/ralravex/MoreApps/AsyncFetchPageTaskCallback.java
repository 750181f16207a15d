/*
 * Callback contract by which a page fetch reports its text or a failure.
 */
package jp.ralravex.MoreApps;

public interface AsyncFetchPageTaskCallback {
	public void onSuccessFetchPage(String result);
	public void onFailedFetchPage();
}
