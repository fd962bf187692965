/*
 * Runs an HttpRequest with a method and returns the response text, as a DataException on failure.
 */
package ElviRix;

public class HttpExecutor
{
	public String execute(HttpRequest request, String method) throws DataException
	{
		try
		{
			request.send(method);
			return request.getResponseText();
		}
		catch (HttpTestException e)
		{
			throw new DataException("500", StringUtil.getErrorMessage(e), e);
		}
		finally
		{
			request.close();
		}
	}
}
