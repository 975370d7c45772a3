package com.clustering.lib.core.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the grid clustering library (not served by a registry): collects weighted
 * positions with their item lists and hands them to the algorithm.
 */
public class Clusterer {
	final int dimensions;
	final int gridSize;
	final List<double[]> positions = new ArrayList<double[]>();
	final List<Double> weights = new ArrayList<Double>();
	final List<List> itemLists = new ArrayList<List>();
	private GridBasedAlgorithm mAlgorithm = new GridBasedAlgorithm();

	/**
	 * @param dimensions number of coordinates of a position
	 * @param gridSize number of grid cells along each coordinate
	 */
	public Clusterer(int dimensions, int gridSize) {
		this.dimensions = dimensions;
		this.gridSize = gridSize;
	}

	public void setAlgorithm(GridBasedAlgorithm algorithm) {
		mAlgorithm = algorithm;
	}

	public void add(double weight, double[] position, List items) {
		weights.add(weight);
		positions.add(position);
		itemLists.add(items);
	}

	public List getClusters() {
		return mAlgorithm.cluster(this);
	}
}
