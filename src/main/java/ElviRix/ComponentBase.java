/*
 * Base of a component: holds the listener, if any, that receives its callbacks.
 */
package ElviRix;

public class ComponentBase
{
	private ComponentListener listener;

	public ComponentBase()
	{
	}

	public ComponentBase(ComponentListener listener)
	{
		this.listener = listener;
	}

	public ComponentListener getListener()
	{
		return listener;
	}

	public void setListener(ComponentListener listener)
	{
		this.listener = listener;
	}
}
