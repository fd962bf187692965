/*
 * A task that copies data from the inputs a caller attaches to the outputs it attaches. The flags
 * given at construction describe the task; execute does the work.
 */
package ElviRix;

import java.util.ArrayList;
import java.util.List;

public abstract class StreamTask
{
	protected final long flags;
	private final List<TaskInput> inputs = new ArrayList<>();
	private final List<TaskOutput> outputs = new ArrayList<>();

	protected StreamTask(long flags)
	{
		this.flags = flags;
	}

	public void addInput(TaskInput input)
	{
		inputs.add(input);
	}

	public void addOutput(TaskOutput output)
	{
		outputs.add(output);
	}

	public TaskInput getInput(int index)
	{
		return inputs.get(index);
	}

	public TaskOutput getOutput(int index)
	{
		return outputs.get(index);
	}

	public abstract void execute() throws ProcessingException;
}
