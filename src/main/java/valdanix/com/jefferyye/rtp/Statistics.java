/*
 * Smooths a series of nanosecond durations into a running average. The first 40 samples replace
 * the mean outright; later ones are blended in with a weight that grows up to count.
 */
package valdanix.com.jefferyye.rtp;

public class Statistics {
	private int count = 500, pushCount = 0;
	private float mean = 0, weight = 0;
	private long elapsed = 0, start = 0, duration = 0;
	private long period = 6000000000L;
	private boolean initoffset = false;
    public Statistics() {
    }

    public Statistics(int count, int period) {
    	this.count = count;
    	this.period  = (long)period*1000000L;
    }

    public void push(long duration) {
		this.duration += duration;
    	this.elapsed += duration;
    	// Once per period, the wall time since start is compared with the summed durations, and
    	// the sample is shifted by the difference.
    	if(this.elapsed > period) {
    		this.elapsed = 0;
    		long now = System.nanoTime();
    		if(!this.initoffset || (now - this.start < 0)) {
    			this.start = now;
    			this.duration = 0;
    			this.initoffset = true;
    		}
    		// correct the sample by the drift between wall clock and accumulated durations
    		duration -= (now - this.start - this.duration);
    	}
    	if (pushCount < 40) {
    		pushCount++;
    		mean = duration;
    	} else {
    		// For example, mean 20, weight 3 and sample 24 give (60+24)/4 = 21.
    		mean = (mean*weight + duration)/(weight+1);
    		if (weight < this.count) weight++;
    	}
    }

    public long average() {
    	long media = (long)mean;
    	return media>0?media:0;
    }

}
