public class CountdownTimer {
	private int period;
	private int remaining;
	private int fireCount;
	
	public void start(int period, int fireCount) {
		this.period = period;
		remaining = period;
		this.fireCount = fireCount;
	}

	public void start(int period) {
		start(period, 0);
	}
	
	/**
	 * Fires at most once per call, when remaining reaches 0, and keeps the overshoot: period 100,
	 * remaining 100 and elapsed 130 leave 70. A negative period never fires.
	 */
	public boolean tick(int elapsed) {
		boolean fired = false;
		
		if (period >= 0) {
			remaining -= elapsed;
			
			if (remaining <= 0) {
				remaining += period;
				
				if (fireCount < Integer.MAX_VALUE) {
					fireCount++;
				}
				
				fired = true;
			}
		}
		
		return fired;
	}

	public int getFireCount() {
		return fireCount;
	}
}
