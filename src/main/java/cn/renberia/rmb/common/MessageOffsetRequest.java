/*
 * Plain mutable holder for an offset lookup. It carries a TYPE of POS or MSG, a time, a
 * destination and a nested MessagePositon record. Everything is read and written through getters
 * and setters with no checks. The only preset value is the inner reverse flag.
 */
package cn.renberia.rmb.common;

import cn.renberia.rmb.destination.Destination;

public class MessageOffsetRequest {
	public static enum TYPE{POS,MSG};
	private TYPE type;
	private long time;
	private Destination destination;

	private MessagePositon messagePositon;
	
	public TYPE getType() {
		return type;
	}
	public void setType(TYPE type) {
		this.type = type;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public Destination getDestination() {
		return destination;
	}
	public void setDestination(Destination destination) {
		this.destination = destination;
	}
	
	public MessagePositon getMessagePositon() {
		return messagePositon;
	}
	public void setMessagePositon(MessagePositon messagePositon) {
		this.messagePositon = messagePositon;
	}

	/**
	 * This is a non-static inner class, so an instance can only be made through an enclosing
	 * request, as in request.new MessagePositon(). It keeps its own dest, separate from the outer
	 * destination.
	 */
	public class MessagePositon{
		private int pos;
		private int offest;
		/**
		 * Starts as true, so a position built without calling setReverse is reversed.
		 */
		private boolean reverse = true;
		private Destination dest;
		public int getPos() {
			return pos;
		}
		public void setPos(int pos) {
			this.pos = pos;
		}
		public Destination getDest() {
			return dest;
		}
		public void setDest(Destination dest) {
			this.dest = dest;
		}
		public int getOffest() {
			return offest;
		}
		public void setOffest(int offest) {
			this.offest = offest;
		}
		public boolean isReverse() {
			return reverse;
		}
		public void setReverse(boolean reverse) {
			this.reverse = reverse;
		}
		
	}

}
