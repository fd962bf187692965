/*
 * A row cursor over the rows another DataRecord produces; it forwards every call to it.
 */
package ElviRix;

class RowReader implements DataRecord
{
	protected DataRecord producer;

	protected RowReader(DataRecord producer)
	{
		this.producer = producer;
	}

	@Override
	public boolean next() throws Exception
	{
		return producer.next();
	}

	@Override
	public Object getValue(int index) throws Exception
	{
		return producer.getValue(index);
	}

	@Override
	public Object getValue(String column) throws Exception
	{
		return producer.getValue(column);
	}

	@Override
	public void close() throws Exception
	{
		producer.close();
	}
}
