/*
 * Produces MessageIds from a pluggable IdGenerator, using a counter sequence by default. Access to
 * the generator is serialized per manager.
 */
package com.talletia.zdm.util.id;

import com.talletia.zdm.syncml.model.MessageId;

public class IdManager {
	private IdGenerator idGenerator = null;
	private MessageId lastMessageId = null;

	public IdManager() {
		this(new SequenceIdGenerator());
	}

	public IdManager(IdGenerator idGenerator) {
		if (idGenerator == null) {
			throw new NullPointerException("idGenerator cannot be null!");
		}
		this.idGenerator = idGenerator;
	}

	/**
	 * The id string is taken from the generator and wrapped. The result is also stored as the last
	 * id handed out.
	 */
	public synchronized MessageId nextMessageId() {
		this.lastMessageId = new MessageId(this.idGenerator.nextId());
		return this.lastMessageId;
	}

	public synchronized void resetIds() {
		this.idGenerator.reset();
	}
}
