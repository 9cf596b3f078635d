/*
 * Issues decimal string ids from a long counter that grows by a fixed step.
 */
package com.talletia.zdm.util.id;

public class SequenceIdGenerator implements IdGenerator {
	private long counter = 0L;
	private int step = 1;

	public SequenceIdGenerator() {
		this(0L, 1);
	}

	public SequenceIdGenerator(long initValue, int stepValue) {
		this.counter = initValue;
		this.step = stepValue;
	}

	@Override
	public synchronized String nextId() {
		// The counter advances before it is returned, so with the defaults the first id is "1" and
		// currentId then reports "1".
		this.counter += this.step;
		return String.valueOf(this.counter);
	}

	@Override
	public void reset() {
		// Always goes back to 0, even when a different initValue was given.
		this.counter = 0L;
	}

	@Override
	public synchronized String currentId() {
		return String.valueOf(this.counter);
	}
}
