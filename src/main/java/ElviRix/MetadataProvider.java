/*
 * A metadata operation: execute fills the provider's rows for the request.
 */
package ElviRix;

public interface MetadataProvider {
	String getDescription();

	void execute(RequestContext context) throws HttpTestException;
}
