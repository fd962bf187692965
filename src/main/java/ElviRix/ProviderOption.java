/*
 * Options a data provider is asked for.
 */
package ElviRix;

public enum ProviderOption
{
	BatchOperationMode
}
