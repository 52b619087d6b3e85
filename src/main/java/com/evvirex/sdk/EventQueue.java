package com.evvirex.sdk;

import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds at most 1000 events. The significant-event counter is static, so it is shared by every
 * instance.
 */
public final class EventQueue {
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("EventQueue");
	private static final AtomicInteger significantEvents = new AtomicInteger(0);
	private static int significantSent = 0;
	private LinkedBlockingQueue qEvents;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
	private EventFilter filter = new EventFilter();

	public EventQueue() {
		qEvents = new LinkedBlockingQueue(
				1000);
	}
	
	/**
	 * When appEvent is true, the event is recorded, logged and run through the filter before
	 * queuing. When false, it goes straight to the queue. In record-only mode the event is never
	 * queued.
	 */
	public final void enqueue(EvvirexContext event, boolean appEvent) 
	{
		if (appEvent) {
			EvvirexLogger.getRecorder().recordEvent(event);

			if (EvvirexLogger.getRecorder().isRecordOnly())
				return;

			boolean isGenericJS = event.isGenericJSEvent();

			// check if can be queued
			synchronized (this) {
				// Generic JS events skip the filter. A null filter lets everything through.
				if ((filter != null) && (!isGenericJS)) {
					if (!filter.runThroughFilters(event))
						return;
				} 
			}

			try {
				String curDateTimeString = dateFormat.format(new Date());
				// print out the date
				String eventTimestamp = dateFormat.format(new Date(event
						.getTimestamp()));
				logger.debug("\n" + curDateTimeString + " pid="
						+ android.os.Process.myPid() + " new event:"
						+ event.serialize(2)
						+ "\noccurred at " + eventTimestamp);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}

		// Counted before insertion and decremented for each evicted significant event, so the
		// counter tracks significant events still queued.
		if (event.isSignificant())
			EventQueue.significantEvents.getAndIncrement();

		int discards = 0;
		// offer fails only at capacity. Each failed offer drops the oldest event until the new one
		// fits.
		while (!qEvents.offer(event)) {
			EvvirexContext discarded = (EvvirexContext) qEvents.poll();
			// A concurrent send may have drained the queue in between.
			if (discarded != null && discarded.isSignificant())
				EventQueue.significantEvents.getAndDecrement();
			discards++;
		}

		if (discards > 0) {
			logger.error("Discarded from queue " + discards + " events");
		}
	}

	/**
	 * Drains into a private copy so new events can be enqueued while the network call runs. On
	 * failure, as many events as fit are moved back and the rest are dropped.
	 */
	public final String send(DcGatewayClient dcGatewayClient, String deviceId, String configVersion, String[] crashHashes, String breadcrumbsJson) {
		logger.debug("Send started");
		LinkedBlockingQueue eventsToSend = null;

		try {
			eventsToSend = new LinkedBlockingQueue(1000);
			qEvents.drainTo(eventsToSend);
		} catch (Exception e) {
			logger.error("Cannot duplicate queue: " + e.getMessage());
			// send what you have
			try {
				// Fallback sends the live queue and serializes it under the lock.
				return sendQueue(dcGatewayClient, qEvents, true, deviceId, configVersion, "AppEvents", crashHashes, breadcrumbsJson);
			} catch (Exception e1) {
				logger.error("Cannot send");
				throw e1;
			}
		}

		try {
			return sendQueue(dcGatewayClient, eventsToSend, false, deviceId, configVersion, "AppEvents", crashHashes, breadcrumbsJson);
		} catch (Exception e) {
			synchronized (this) {
				// calc how much can we restore
				int size = EventQueue.this.qEvents.size();
				int room = 1000;
				// One slot is left free. Example: with 990 queued, 9 are restored.
				int available = room - size - 1;
				logger.info("Copying " + available
						+ " elements back, will try to send in next iteration");
				try {
					eventsToSend.drainTo(qEvents, available);
				} catch (Exception e2) {
					logger.error("Cannot return elements " + e.getMessage()
							+ "\n" + e.toString());
				}
			}

			// The significant events that did not fit back are no longer queued.
			for (Object dropped : eventsToSend) {
				if (((EvvirexContext) dropped).isSignificant())
					EventQueue.significantEvents.getAndDecrement();
			}

			// empty the duplicated container
			eventsToSend.clear();

			// pass the exception out
			throw e;
		}

	}

	/**
	 * Sends only the last generic event in queue order, or an empty list. Nothing is removed from
	 * the queue. Returns null on failure instead of throwing.
	 */
	public final String sendHandshake(DcGatewayClient dcGatewayClient, String deviceId, String configVersion) {
		String status = null;

		try {
			logger.debug("sendHandshake started");
			EvvirexContext mostRecent = null;
			LinkedList genericHsList = new LinkedList();
			Iterator iter = qEvents.iterator();

			while (iter.hasNext()) {
				EvvirexContext event = (EvvirexContext) iter.next();
				if (event.isGeneric())
					mostRecent = event;
			}
			if (mostRecent != null)
				genericHsList.add(mostRecent);

			status = sendQueue(dcGatewayClient, genericHsList, false, deviceId, configVersion, "HandshakeAttributes", null, null);
			logger.debug("sendHandshake succeeded");
		} catch (Exception ex) {
			logger.warn("sendHandshake failed: " + ex);
		}

		return status;
	}

	private static String serializeQueue(AbstractCollection qEvents) {
		Object[] sArray = qEvents.toArray();
		// Orders events by EvvirexContext's natural ordering, so events must be Comparable.
		Arrays.sort(sArray);

		StringBuilder sb = new StringBuilder("[");
		int lengthToSend = sArray.length;
		boolean first = true;
		for (int i = 0; i < lengthToSend; i++) {
			try {
				// Serialized first, so an event that fails leaves no stray comma.
				String serialized = ((EvvirexContext) sArray[i])
						.serialize(2);
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(serialized);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			// Counted even when serialization of that event failed.
			if (((EvvirexContext) sArray[i]).isSignificant())
				EventQueue.significantSent++;
		}
		sb.append("]");

		return sb.toString();
	}

	private String sendQueue(DcGatewayClient dcGatewayClient, AbstractCollection qEvents, boolean lockNeeded, String deviceId, String configVersion, String messageType, String[] crashHashes, String breadcrumbsJson) {
		// serialize the events
		logger.debug("Sending queue of size " + qEvents.size());
		String serializedEvents;

		// Reset per send. It is subtracted only after sendEvents returns, so a throwing send
		// leaves the counter unchanged. A handshake removes nothing from the queue, so it
		// subtracts nothing.
		EventQueue.significantSent = 0;
		if (lockNeeded) {
			synchronized (this) {
				serializedEvents = serializeQueue(qEvents);
			}
		} else {
			serializedEvents = serializeQueue(qEvents);
		}
		// for debugging, writes the sent events
		logger.debug(serializedEvents);

		String status = dcGatewayClient.sendEvents(serializedEvents, deviceId, configVersion, messageType, crashHashes, breadcrumbsJson);

		if (!"HandshakeAttributes".equals(messageType))
			significantEvents.addAndGet(-significantSent);
		return status;
	}

	public final void clear() {
		qEvents.clear();
		significantEvents.getAndSet(0);
	}

	public static boolean hasSignificant() {
		if (EventQueue.significantEvents.get() > 0)
			return true;
		else
			return false;
	}

	public final boolean isEmpty() {
		return qEvents.isEmpty();
	}

	public final void setFilter(EventFilter filter) {
		synchronized (this) {
			this.filter = filter;
		}
	}

	public final EventFilter getFilter() {
		synchronized (this) {
			return this.filter;
		}
	}
}
