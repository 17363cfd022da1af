package com.teltevik;

/**
 * Outcome of Utils.compareVersionStrings: result is -1, 0 or 1 as the first version is lower,
 * equal or higher; depthOfChange is the index of the first part that differs (0 = major), -1 when
 * the versions are equal.
 */
public class VersionComparisonResult {
	public final int result;
	public final int depthOfChange;

	public VersionComparisonResult(int result, int depthOfChange) {
		this.result = result;
		this.depthOfChange = depthOfChange;
	}
}
