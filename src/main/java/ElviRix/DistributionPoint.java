/*
 * One URI at which a CRL distribution point publishes its certificate revocation list.
 */
package ElviRix;

class DistributionPoint
{
	String uri;

	DistributionPoint(String uri)
	{
		this.uri = uri;
	}
}
