/*
 * Receives a component's callbacks: status (from StatusListener), log, messages, conversions and
 * the steps of a request.
 */
package ElviRix;

public interface ComponentListener extends StatusListener
{
	void onLog(String message);

	void onMessage(String message);

	void onConversion(String type, String from, String to, boolean dateTime);

	void onFile(String file);

	void onStateChange(String state, String[] stateArgs);

	void onParams(String params);

	void onName(String name);

	void onParameter(String paramName);

	void onQuery(String queryString, String method);

	void onRequest(String url, String msg, String additionalInformation, boolean write);

	void onAccess(String details, String acl);
}
