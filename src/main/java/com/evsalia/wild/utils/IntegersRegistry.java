/*
 * Hands out integer ids that start at the value given to the constructor, and reuses freed ids
 * before issuing new ones. Each entry is an inner instance bound to the registry that created it.
 * Freeing goes through that binding, so an entry returns its id only to its own registry. The
 * finalize-based subclass frees its id when the garbage collector finalizes it. All access to the
 * free list and the counter is serialized on one lock.
 */
package com.evsalia.wild.utils;

import java.util.LinkedList;

public class IntegersRegistry {
	public class IntegerEntry {
		private final int id;
		private boolean freed = false;
		private IntegerEntry(int id){
			this.id = id;
		}
		public int getId() {
			return id;
		}
		/**
		 * Does nothing for a foreign registry. The freed flag, checked under the lock, keeps a
		 * doubly freed id from entering the list twice: freeing id 5 twice queues 5 once.
		 */
		protected void freeIfIn(IntegersRegistry registry){
			if (isInnerThis(registry)){
				synchronized (intsLock) {
					if(!freed) {
						freeInts.add(Integer.valueOf(id));
						freed = true;
					}
				}
			}
		}
		private boolean isInnerThis(IntegersRegistry registry) {
			return registry == IntegersRegistry.this;
		}
	}
	public class FreeingOnFinalizeIntegerEntry extends IntegerEntry {
		public FreeingOnFinalizeIntegerEntry(int id) { super(id); }
		@Override
		protected void finalize() throws Throwable {
			freeIfIn(IntegersRegistry.this);
			super.finalize();
		}
	}
	private final Object intsLock = new Object();
	private final LinkedList<Integer> freeInts = new LinkedList<Integer>();
	private int nextId;
	public IntegersRegistry(int startingId) {
		this.nextId = startingId;
	}
	public IntegerEntry obtain(){
		return new IntegerEntry(getFreeInt());
	}
	public IntegerEntry obtainFreeingOnFinalize(){
		return new FreeingOnFinalizeIntegerEntry(getFreeInt());
	}
	public void free(IntegerEntry entry){
		entry.freeIfIn(this);
	}
	public boolean wasObtainedHere(IntegerEntry entry) {
		return entry.isInnerThis(this);
	}
	/**
	 * Freed ids come back oldest first, before the counter moves on. Starting at 10, two obtains
	 * give 10 and 11; after freeing 10, the next obtain gives 10 and the one after gives 12.
	 */
	private int getFreeInt(){
		synchronized (intsLock) {
			if (freeInts.isEmpty()){
				return nextId++;
			}
			return freeInts.removeFirst().intValue();
		}
	}
}
