/*
 * Keeps a running average of pushed durations. For the first 40 samples the average is simply the
 * latest sample. After that it is a moving average whose weight q stops growing at count. Once the
 * pushed durations add up to more than period, the current sample is corrected against
 * System.nanoTime.
 */
package valdanix.com.jefferyye.stream.rtp;

public class Statistics {

	private int count=500,c=0;
	private float m=0,q=0;
	private long elapsed=0;
	private long start=0;
	private long duration=0;
	private long period=6000000000L;
	private boolean initoffset = false;

	public Statistics(int count, int period) {
		this.count=count;
		this.period=period*1000000L;
	}

	public Statistics() {
	}

	public void push(long duration) {
		this.duration+=duration;
		elapsed+=duration;
		if (elapsed>period) {
			elapsed=0;
			long now = System.nanoTime();
			if (!initoffset||(now-start<0)) {
				start=now;
				this.duration=0;
				initoffset = true;
			}
			// Example: if the clock shows 6.0 s since start but the summed durations are 5.9 s,
			// the sample is reduced by 0.1 s.
			duration-=(now-start)-this.duration;
		}
		if (c<40) {
			// For the first 40 measurements, only the latest value is kept
			c++;
			m=duration;
		} else {
			m=(m*q+duration)/(q+1);
			if (q<count) q++;
		}
	}

	public long average() {
		long l=(long)m;
		return  l>0?l:0;
	}

}
