/*
 * Receives the response text of the HttpRequest it is set on.
 */
package ElviRix;

public class HttpSender
{
	private String content = "";

	void setContent(String content)
	{
		this.content = content;
	}

	public String getContent()
	{
		return content;
	}
}
