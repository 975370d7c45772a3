package com.clustering.lib.core.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the grid clustering library's algorithm: splits the extent of the added positions
 * into gridSize cells along each coordinate; each occupied cell becomes one cluster at the
 * weighted mean of its positions.
 */
public class GridBasedAlgorithm {

	List<Cluster> cluster(Clusterer clusterer) {
		int n = clusterer.dimensions;
		double[] min = new double[n];
		double[] max = new double[n];
		for (int d = 0; d < n; d++) {
			min[d] = Double.MAX_VALUE;
			max[d] = -Double.MAX_VALUE;
		}
		for (double[] p : clusterer.positions) {
			for (int d = 0; d < n; d++) {
				min[d] = Math.min(min[d], p[d]);
				max[d] = Math.max(max[d], p[d]);
			}
		}
		Map<String, Cluster> cells = new LinkedHashMap<String, Cluster>();
		for (int i = 0; i < clusterer.positions.size(); i++) {
			double[] p = clusterer.positions.get(i);
			StringBuilder key = new StringBuilder();
			for (int d = 0; d < n; d++) {
				double span = max[d] - min[d];
				int cell = span == 0 ? 0 : (int) Math.min(clusterer.gridSize - 1, (p[d] - min[d]) / span * clusterer.gridSize);
				key.append(cell).append('|');
			}
			Cluster cluster = cells.get(key.toString());
			if (cluster == null) {
				cluster = new Cluster(n);
				cells.put(key.toString(), cluster);
			}
			cluster.add(clusterer.weights.get(i), p, clusterer.itemLists.get(i));
		}
		return new ArrayList<Cluster>(cells.values());
	}
}
