package com.clustering.lib.core.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the grid clustering library's cluster: the weighted mean position of its members
 * and the flattened list of their items.
 */
public class Cluster {
	private final double[] mSum;
	private double mWeight;
	private final List mItems = new ArrayList();

	Cluster(int dimensions) {
		mSum = new double[dimensions];
	}

	void add(double weight, double[] position, List items) {
		for (int d = 0; d < mSum.length; d++) {
			mSum[d] += weight * position[d];
		}
		mWeight += weight;
		mItems.addAll(items);
	}

	public double[] getPosition() {
		double[] position = new double[mSum.length];
		for (int d = 0; d < mSum.length; d++) {
			position[d] = mSum[d] / mWeight;
		}
		return position;
	}

	public List getItems() {
		return mItems;
	}
}
