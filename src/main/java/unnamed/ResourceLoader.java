package unnamed;

import java.util.Vector;

public class ResourceLoader extends Thread {
	/**
	 * Created on class load, which starts its background thread.
	 */
	private static final ResourceLoader instance = new StubLoader();

	private Vector queue;
	protected boolean ready;
	protected int currentId;
	protected int priority;
	private boolean enabled;
	private Vector cache;
	private DataSource source;

	/**
	 * Returns the shared loader instance.
	 */
	public static final ResourceLoader getInstance() {
		return instance;
	}

	public final void setLoadPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Reads and decodes the resource unless it is already cached or current.
	 * The cache keeps at most seven entries, dropping the oldest first.
	 *
	 * @param id resource key
	 */
	public void requestLoad(int id) {
		// Cached or current resources are not read again.
		if (indexOfCached(id) != -1)
			return;
		if (currentId == id)
			return;

		byte[] source = this.source.loadResource(id);
		Object data = decode(source);
		Object[] entry = new Object[]{
				new Integer(id), data
		};

		// When 7 entries are cached, the oldest is dropped first.
		if (cache.size() == 7) {
			cache.removeElementAt(0);
		}
		cache.addElement(entry);
	}

	/**
	 * Queues a load request for the background thread.
	 *
	 * @param id resource key
	 */
	public final void enqueueLoad(int id) {
		synchronized (queue) {
			queue.addElement(new int[]{0, id});
			queue.notify();
		}
	}

	/**
	 * Queues a stop request for the background thread.
	 *
	 * @param id resource key
	 */
	public final void enqueueStop(int id) {
		synchronized (queue) {
			queue.addElement(new int[]{1, id});
			queue.notify();
		}
	}

	/**
	 * Queues a stop request for the current resource, if there is one.
	 */
	public final void stopCurrent() {
		if (currentId == -1)
			return;
		enqueueStop(currentId);
	}

	public void onProgress(int percent) {
	}

	/**
	 * Enables or disables handling of load requests; disabling also queues
	 * a stop of the current resource.
	 *
	 * @param flag set true to enable, false to disable
	 */
	public final void setEnabled(boolean flag) {
		enabled = flag;
		if (!enabled)
			stopCurrent();
	}

	public final void setSource(DataSource source) {
		this.source = source;
	}

	protected ResourceLoader() {
		queue = new Vector();
		cache = new Vector();
		currentId = -1;
		priority = Thread.MIN_PRIORITY;
		enabled = true;
		source = null;
		start();
	}

	protected Object decode(byte[] data) {
		return null;
	}

	/**
	 * Processes queued load (0) and stop (1) requests, then waits for more.
	 */
	public void run() {
		while (true) {
			synchronized (queue) {
				while (!queue.isEmpty()) {
					// Requests are handled first in, first out while the queue lock is held, so
					// new enqueue calls wait until the batch is done.
					int[] p = (int[]) queue.elementAt(0);
					if (p[0] == 0) {
						int id = p[1];
						if (enabled) {
							isPersistent();
							// The previous current resource is handed to onStop before the new one
							// is read.
							onStop(currentId);
							requestLoad(id);
							onStart(id);
						}
					} else {
						onStop(p[1]);
					}
					queue.removeElementAt(0);
				}

				try {
					// Releases the lock until an enqueue call notifies.
					queue.wait();
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	private int indexOfCached(int id) {
		int remaining = cache.size();
		for (int i = 0; i < remaining; i++) {
			Object[] entry = (Object[]) cache.elementAt(i);
			if (id == ((Integer) entry[0]).intValue()) {
				return i;
			}
		}
		return -1;
	}

	protected boolean isPersistent() {
		return false;
	}

	protected void onStart(int id) {
	}

	protected final Object getCached(int id) {
		int index = indexOfCached(id);
		if (index == -1)
			return null;

		Object[] entry = (Object[]) cache.elementAt(index);

		return entry[1];
	}

	protected void onStop(int id) {
	}

}
