/*
 * Row reader that reports telemetry once for every row that super.next returns, unless
 * DisableTelemetry is set or no client was given.
 */
package ElviRix;

class TelemetryReader extends RowReader
{
	protected ConnectionConfig config;
	protected TelemetryClient telemetry;
	protected boolean telemetryDisabled;

	protected TelemetryReader(ConnectionConfig config, DataRecord producer, TelemetryClient telemetry)
	{
		super(producer);
		this.config = config;
		this.telemetry = telemetry;
		// Read once when the reader is built; defaults to false.
		this.telemetryDisabled = config.getBoolean("DisableTelemetry", false);
	}

	@Override
	public boolean next()
			throws Exception
	{
		if (super.next())
		{
			if ((!this.telemetryDisabled) && (this.telemetry != null))
				this.telemetry.report(this.config, 3, 1);
			
			return true;
		}
		
		return false;
	}

	@Override
	public void close()
		throws Exception
	{
		// References are released only after the base reader has closed.
		super.close();

		this.config = null;
		this.telemetry = null;
	}
}
