package unnamed;

/**
 * Every 100 ms advances the unstarted panels that fit in the view and refreshes when any of them
 * changed. It pauses itself when none has work left, and after that only wake or cancel wakes it.
 */
public final class RepaintThread extends Thread {
	private BrowserController renderer;
	private boolean paused;
	private boolean woken;
	public boolean running;
	public RepaintThread(BrowserController renderer)
	{
		this.running = true;
		this.renderer = renderer;
	}
	public final synchronized void cancel()
	{
		if (running == true)
		{
			running = false;
			this.notifyAll();
		}
	}
	/**
	 * With doAll false, a visible unstarted panel makes this return without pausing. With doAll
	 * true, their pending redraws are cleared and the thread pauses.
	 */
	public final synchronized void suspend(boolean doAll)
	{
		if (paused)
		{
			return;
		}
		if (renderer.listeners != null)
		{
			int sz = renderer.listeners.size();
			for (int i = 0; i < sz; i++)
			{
				ScrollingPanel panel = (ScrollingPanel) renderer.listeners.elementAt(i);
				if ((renderer.view.canContain(panel)) && (panel.started == false))
				{
					if (!doAll)
					{
						return;
					}
					panel.clearRedrawPending();
				}
			}
		}
		paused = true;
		this.notifyAll();
	}
	public final synchronized void wake()
	{
		woken = true;
		if (paused)
		{
			paused = false;
			this.notifyAll();
		}
	}
	public final void run()
	{
		final int SLEEP_INTERVAL = 100; // ms
		
		renderer.redrawPending = true;

		while (running)
		{
			// paused is rechecked under the lock; the wait ends on the notifyAll in wake or cancel.
			if (paused)
			{
				try
				{
					synchronized (this)
					{
						if (paused && running)
						{
							this.wait();
						}
					}
				}
				catch (InterruptedException e)
				{

				}
				continue;
			}

			try
			{
				synchronized (this)
				{
					this.wait(SLEEP_INTERVAL);
					woken = false;
				}
			}
			catch (InterruptedException e)
			{

			}

			boolean doRepaint = false;
			boolean unfinishedJobs = false;
			if (renderer.listeners != null)
			{
				int numPanels = renderer.listeners.size();
				ScrollingPanel panel = null;
				for (int i = 0; i < numPanels; i++)
				{
					panel = (ScrollingPanel) renderer.listeners.elementAt(i);
					if (panel.started == false)
					{
						if (renderer.view.canContain(panel))
						{
							unfinishedJobs = true;
							if (panel.advance(System.currentTimeMillis()))
							{
								doRepaint = true;
							}
						}
						else
						{
							panel.clearRedrawPending();
						}
					}
				}
			}

			if (doRepaint)
			{
				renderer.refresh();
			}
			else
			{
				if (unfinishedJobs == false)
				{
					// Self-pausing has no timeout, so new panel work needs a wake call.
					synchronized (this)
					{
						if (!woken)
						{
							paused = true;
						}
					}
				}
			}
		}
		// On exit, pending panels are dropped and rendering is cleared.
		if (renderer.listeners != null)
		{
			renderer.listeners.removeAllElements();
		}

		renderer.redrawPending = false;
	}

}
