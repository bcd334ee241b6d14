/*
 * A stack of ints with a growable array: peek and pop return -1 when the stack is empty, and push
 * doubles the capacity when it is full.
 */
package unnamed;

public final class IntStack
{
	private int capacity;
	private int size;

	private int[] elements;

	public IntStack(int initialSize)
	{
		this.elements = new int[initialSize];
		this.capacity = initialSize;
		this.size = 0;
	}

	public IntStack()
	{
		this(24);
	}

	public final boolean isEmpty()
	{
		if (this.size == 0) {
			return true;
		}

		return false;
	}

	public final int peek()
	{
		if (!this.isEmpty()) {
			// -1 also means empty, so a stored -1 cannot be told apart from an empty stack.
			return this.elements[this.size - 1];
		}
		
		return -1;
	}

	public final int pop()
	{
		if (!this.isEmpty())
		{
			int value = this.elements[this.size - 1];
			this.size -= 1;

			return value;
		}	
		
		return -1;
	}

	public final int push(int value)
	{
		// When the array is full it grows to twice its size, for example from 24 to 48 slots, with
		// the old contents copied over.
		if (this.size == this.capacity)
		{
			int[] newElements = new int[this.capacity * 2];
			System.arraycopy(this.elements, 0, newElements, 0, this.capacity);

			this.capacity *= 2;
			this.elements = newElements;
		}

		this.elements[this.size++] = value;

		return value;
	}

	/**
	 * Only resets the count; the old values stay in the array until they are overwritten.
	 */
	public final void clear()
	{
		this.size = 0;
	}

}
