/*
 * Holds placement settings for fault domains, namely a cap on replicas per fault domain and two
 * on/off flags, plus a static check that reports a bad cap as a message string rather than
 * throwing.
 */
package org.apache.hadoop.conf;

public class FaultDomainParameter {
	private int maxRepPerFd;
	private boolean useSubHealthy;
	private boolean useExceedSpaceThreshold;

	public FaultDomainParameter() {
		this.maxRepPerFd = 1;
		this.useSubHealthy = true;
		this.useExceedSpaceThreshold = true;
	}

	/**
	 * Unlike the no-argument constructor, this leaves both flags at Java's default false and
	 * accepts any cap unchecked.
	 */
	public FaultDomainParameter(int maxRepPerFd) {
		this.maxRepPerFd = maxRepPerFd;
	}

	public FaultDomainParameter(int maxRepPerFd, boolean useSubHealthy) {
		this.maxRepPerFd = maxRepPerFd;
		this.useSubHealthy = useSubHealthy;
	}

	public int getMaxRepPerFd() {
		return maxRepPerFd;
	}

	public void setMaxRepPerFd(int maxRepPerFd) {
		this.maxRepPerFd = maxRepPerFd;
	}

	public boolean getUseSubHealthy() {
		return useSubHealthy;
	}

	public void setUseSubHealthy(boolean useSubHealthy) {
		this.useSubHealthy = useSubHealthy;
	}

	public void setUseExceedSpaceThreshold(boolean useExceedSpaceThreshold) {
		this.useExceedSpaceThreshold = useExceedSpaceThreshold;
	}

	public boolean getUseExceedSpaceThreshold() {
		return useExceedSpaceThreshold;
	}

	@Override
	public String toString() {
		return "FaultDomainParameter { maxRepPerFd = " + maxRepPerFd + ", useSubHealthy = " + useSubHealthy + "}";
	}
	
	/**
	 * Returns null when usable, otherwise a message; for example, a cap of 0 yields "maxRepPerFd =
	 * 0, smaller than 1!".
	 */
	public static String validityCheck(FaultDomainParameter faultDomainParameter) {
		if(faultDomainParameter == null)
			return "faultDomainParameter is null!";
		int maxRepToCheck = faultDomainParameter.getMaxRepPerFd();
		if(maxRepToCheck <1)
			return "maxRepPerFd = " + maxRepToCheck + ", smaller than 1!";
		return null;
	}
}
