/*
 * Callback that receives a numeric status code and its message.
 */
package ElviRix;

public abstract interface StatusListener
{
	public abstract void onStatus(int statusCode, String statusMessage);
}
